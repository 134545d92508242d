package android.support.v4.app;

/**
 * The project's own base class for its support-library dialogs (ReferralAlertFragment); it adds
 * nothing to DialogFragment that its callers need.
 */
public class CompatDialogFragment extends DialogFragment {
}
