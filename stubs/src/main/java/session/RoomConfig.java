// Stand-in for the consent SDK's request parameters and their builder.
package session;

public class RoomConfig {
    private final boolean autoJoin;

    RoomConfig(boolean autoJoin) {
        this.autoJoin = autoJoin;
    }

    public static class Builder {
        private boolean autoJoin;

        public Builder setAutoJoin(boolean autoJoin) {
            this.autoJoin = autoJoin;
            return this;
        }

        public RoomConfig build() {
            return new RoomConfig(autoJoin);
        }
    }
}
