// Stand-in for the consent SDK's request parameters and their builder.
package session;

public class RoomConfig {
    public static class Builder {
        // The stand-in shows no form, so the setting is not kept.
        public Builder setAutoJoin(boolean autoJoin) {
            return this;
        }

        public RoomConfig build() {
            return new RoomConfig();
        }
    }
}
