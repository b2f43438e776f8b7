// Stand-in for the Mobile Ads request (AdRequest) and its builder.
package j0;

public class f_2 {
    f_2() {}

    public static class a_2 {
        // build
        public f_2 c() {
            return new f_2();
        }
    }
}
