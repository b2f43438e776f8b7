// Stand-in for the Mobile Ads load error (LoadAdError): the app reads nothing of it.
package j0;

public class l_2 {
}
