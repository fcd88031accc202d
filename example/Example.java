// The library's caller: starts the JavaFX platform, then checks a licence and a subscription for the
// licence id and device id given as arguments, printing what each check returns. Run it as the README says.

import app.LicenseVerifier;

import javafx.application.Platform;

/**
 * The JavaFX platform is started before the verifier is used, since the verifier can show warning
 * dialogs.
 */
public class Example {
    private static final long KEY = 0x2F61B7A0D5C946E2L;

    public static void main(String[] args) throws Exception {
        Platform.startup(() -> { });
        LicenseVerifier verifier = new LicenseVerifier();
        // args[0] is the licence id and args[1] the device id. With fewer than two arguments, this
        // line throws ArrayIndexOutOfBoundsException.
        System.out.println("License: " + verifier.fetchLicense(new Object[] {KEY, args[0], args[1]}));
        // The subscription check gets KEY XORed with a constant rather than KEY itself, as the
        // test does.
        System.out.println("Subscription: "
                + verifier.fetchSubscription(new Object[] {KEY ^ 0x52E0A6A4DED1L, args[0], args[1]}));
    }
}
