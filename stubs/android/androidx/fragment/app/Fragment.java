// Stand-in for AndroidX Fragment: the platform Fragment, shown through a <fragment> tag.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
