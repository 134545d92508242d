/*
 * Fragment that inflates the lockscreen layout and hands it, together with a context, to a
 * LockscreenController that does the real work. Pause, resume, hidden changes, attach and view
 * destruction are forwarded to the controller, and each public method below passes through to it.
 * The controller is built in onCreateView, so callers must wait until that has run before using
 * these methods.
 */
package co.jalmevio.lockscreen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.jalmevio.R;
import co.jalmevio.core.models.Dashboard;

import java.util.Collection;

public class LockscreenFragment extends Fragment {


    /**
     * Built anew in each onCreateView and never cleared, so after onDestroyView it still refers to
     * the destroyed controller until the next view is made.
     */
    private LockscreenController controller;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.lockscreen_fragment, container, false);

        Context context;
        // Prefers the attached activity's application context, then the container's context, then
        // the inflater's; e.g. with no activity and a null container, the inflater's context is
        // used.
        if (this.getActivity() != null) {
            context = this.getActivity().getApplicationContext();
        } else if (container != null) {
            context = container.getContext();
        } else {
            context = inflater.getContext();
        }

        controller = new LockscreenController(context, ret);
        // The controller gets onCreate first, then the activity, then the current hidden state, so
        // it starts in sync even if the fragment is already hidden.
        controller.onCreate();

        // If the fragment is not attached yet, onAttach hands the activity over later, once the
        // controller exists.
        if(this.getActivity() != null)
            controller.onAttach(this.getActivity());

        controller.onHiddenChanged(this.isHidden());
        return ret;
    }


    @Override
    public void onPause() {
        // Pause reaches the controller before super and resume after it, so the controller is only
        // active while the fragment is fully resumed.
        controller.onPauseActivity();
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        controller.onResumeActivity();
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        controller.onHiddenChanged(hidden);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On a first attach onCreateView has not run and the controller is null; onCreateView then
        // passes the activity itself.
        if(controller != null)
            controller.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        // The controller is destroyed with the view, not in onDestroy, because a new one is built
        // whenever the view is recreated.
        controller.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    //************ Public methods to communicate with underlying keyguard controller *************

    public void playLockAnimOnResume() {
        controller.playLockAnimOnResume();
    }


    public boolean onBackPressed() {
       return controller.onBackPressed();
    }


    public void scrollToScreen(int screenIndex, boolean forceAnimation) {
        controller.scrollToScreen(screenIndex, forceAnimation);
    }


    public boolean scrollToDashboard(String dashboardId, boolean forceAnimation) {
       return controller.scrollToDashboard(dashboardId, forceAnimation);
    }


    public void setLockscreenMode(LockscreenController.LockscreenMode mode) {
        controller.setLockscreenMode(mode);
    }


    public LockscreenController.LockscreenMode getLockscreenMode() {
       return controller.getLockscreenMode();
    }


    public Dashboard getActiveDashboard() {
        return controller.getActiveDashboard();
    }


    public String getActiveDashboardId() {
        return controller.getActiveDashboardId();
    }


    public int getCurrentPage() {
        return controller.getCurrentPage();
    }


    public void onActiveDashboardsChanged(Collection<Dashboard> activeDashboards) {
        controller.onActiveDashboardsChanged(activeDashboards);
    }


    public void onDashboardMembersUpdated(Dashboard newDashboard) {
        controller.onDashboardMembersUpdated(newDashboard);
    }


    /**
     * All six values are plain ints, so their order must match the controller's parameter order
     * exactly.
     */
    public void setPictureParams(int pictureLockscreenWidth, int pictureLockscreenHeight, int pictureGalleryWidth, int pictureGalleryHeight, int pictureLockscreenYOffset, int pictureGalleryYOffset) {
        this.controller.setPictureParams(pictureLockscreenWidth, pictureLockscreenHeight, pictureGalleryWidth, pictureGalleryHeight, pictureLockscreenYOffset, pictureGalleryYOffset);
    }


    public void resetVisualState() {
        this.controller.resetVisualState();
    }


    public void setAnimateIntro(boolean animateIntro) {
        // Always passes false as the second argument.
        this.controller.setAnimateIntro(animateIntro, false);
    }


    public void reloadImage(String dashboardId) {
        this.controller.reloadImage(dashboardId);
    }


    public void setPreviewImage(String dashboardId, Bitmap previewImage) {
        this.controller.setPreviewImage(dashboardId, previewImage);
    }


    public void updateAlerts(boolean isPlusUserConnected, boolean isNetworkConnected, boolean isBadConnection) {
        this.controller.updateAlerts(isPlusUserConnected, isNetworkConnected, isBadConnection);
    }


    /**
     * The listener lives in the controller, so a view recreated by onCreateView gets a new
     * controller and needs the listener set again.
     */
    public void setLockscreenListener(LockscreenController.LockscreenFragmentListener listener) {
        this.controller.setLockscreenListener(listener);
    }

    public void enterOOBEMode() {
        this.controller.enterOOBEMode();
    }


    public void onFinishedOOBE() {
        this.controller.onFinishedOOBE();
    }


    public void playLockAnimation() {
        this.controller.playLockAnimation();
    }


    public void exitOOBEMode() {
        this.controller.exitOOBEMode();
    }


    public void setInteractionEnabled(boolean enabled) {
        this.controller.setInteractionEnabled(enabled);
    }


    public void exitLockscreen() {
        this.controller.exitLockscreen();
    }


    public void prepareOOBEIfNeeded(ViewGroup lockscreenPager) {
        this.controller.prepareOOBEIfNeeded(lockscreenPager);
    }


    public void playIntroAnimation() {
        // Both animation calls here always pass false to the controller.
        this.controller.playIntroAnimation(false);
    }


    public void playOutroAnimationAndFinish() {
        this.controller.playOutroAnimationAndFinish(false);
    }

    /**
     * The flag is held by the controller, not the fragment, so it resets with each new view.
     */
    public boolean isCanSendSeenOnSwipe() {
        return this.controller.isCanSendSeenOnSwipe();
    }

    public void setCanSendSeenOnSwipe(boolean canSendSeenOnSwipe) {
        this.controller.setCanSendSeenOnSwipe(canSendSeenOnSwipe);
    }


    public void markAsSeen() {
        this.controller.markAsSeen();
    }
}
