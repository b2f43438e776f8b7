// Stand-in for the Mobile Ads request configuration (RequestConfiguration) and its builder.
package j0;

import java.util.List;

public class s_2 {
    public static class a_2 {
        // setTestDeviceIds: no ad is served, so the ids are not kept
        public a_2 b(List<String> ids) {
            return this;
        }

        // build
        public s_2 a() {
            return new s_2();
        }
    }
}
