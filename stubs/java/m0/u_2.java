// Stands in for the stub class of Play services' IDeviceOrientationListener; a is the static
// field read to load it.
package m0;

public final class u_2 {

    public static int a;
}
