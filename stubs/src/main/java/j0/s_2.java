// Stand-in for the Mobile Ads request configuration (RequestConfiguration) and its builder.
package j0;

import java.util.ArrayList;
import java.util.List;

public class s_2 {
    private final List<String> testDeviceIds;

    s_2(List<String> testDeviceIds) {
        this.testDeviceIds = testDeviceIds;
    }

    public static class a_2 {
        private final List<String> testDeviceIds = new ArrayList<>();

        // setTestDeviceIds
        public a_2 b(List<String> ids) {
            testDeviceIds.clear();
            if (ids != null) testDeviceIds.addAll(ids);
            return this;
        }

        // build
        public s_2 a() {
            return new s_2(new ArrayList<>(testDeviceIds));
        }
    }
}
