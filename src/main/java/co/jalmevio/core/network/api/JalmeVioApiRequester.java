/*
 * Fire-and-forget wrappers, each of which posts a task to the shared API executor. That task
 * starts an asynchronous Retrofit call with an anonymous JalmeVioApiCallback whose success
 * forwards the result to JalmeVioCore. Each callback's retry() reissues the same service call with
 * the same captured arguments and passes itself along, so the retry counter carries across
 * attempts. Failures are logged, and only getPendingInvitations and updateUserOnly also notify
 * JalmeVioCore. No method returns a value; outcomes reach callers only through JalmeVioCore.
 */
package co.jalmevio.core.network.api;

import android.util.Log;

import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.models.Dashboard;
import co.jalmevio.core.models.FriendResponse;
import co.jalmevio.core.models.ImageInfo;
import co.jalmevio.core.models.User;
import co.jalmevio.core.models.UserResponse;
import co.jalmevio.invites.TellFriendListener;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This is a singleton helper class which can be used to make simple calls to the jalmevio server.
 * The calls are run on the api executor instead of the calling thread.
 *
 */
public enum JalmeVioApiRequester {
	/**
	 * Each call hops onto the api executor and hands the HTTP work to Retrofit with a
	 * JalmeVioApiCallback, so token failures are retried up to that callback's limit.
	 */
	INSTANCE;
	
	private static final String TAG = JalmeVioApiRequester.class.getSimpleName();

	
	/**
	 * A rejected task is printed and dropped, so the request is never made and nothing else is
	 * reported.
	 */
	private void executeRequest(Runnable request){
		try {
			JalmeVioApiHelper.INSTANCE.getApiExecuter().execute(request);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}		
	}
	
	public void addDashboardOnlineUsers(final String dashboardId){
		executeRequest(new Runnable() {
			@Override
			public void run() {
				// Retrofit queues the HTTP work on that same executor, so a rejection can also
				// surface here, where it is swallowed.
				try{
					// With Response as the type, Retrofit hands back the raw response without
					// deserializing it, and only the first argument is forwarded.
					JalmeVioApiHelper.INSTANCE.getService().addDashboardOnlineUsers(dashboardId, new JalmeVioApiCallback<Response>(){
						@Override
						public void success(Response response, Response response2) {
							JalmeVioCore.getInstance().onAddDashboardOnlineUsers(response);
						}

						@Override
						protected void retry() {
							// Passing this keeps the retry count; a new callback would start it
							// again at zero.
							JalmeVioApiHelper.INSTANCE.getService().addDashboardOnlineUsers(dashboardId, this);
						}
						
						@Override
						public void onError(RetrofitError error) {
							super.onError(error);
							Log.e(TAG, "error on addDashboardOnlineUsers");
						}
					});
				} catch(RejectedExecutionException e){
					//Ignore.
				}
			}
		});
	}
	
	public void removeDashboardOnlineUsers(final String dashboardId){
		executeRequest(new Runnable() {
			@Override
			public void run() {
				try{
					JalmeVioApiHelper.INSTANCE.getService().removeDashboardOnlineUsers(dashboardId, new JalmeVioApiCallback<Response>(){
						@Override
						public void success(Response response, Response response2) {
							JalmeVioCore.getInstance().onRemoveDashboardOnlineUsers(response);
						}
	
						@Override
						protected void retry() {
							// This uses the same retry as the add call, and both go through the
							// shared token-refresh path on a 401.
							JalmeVioApiHelper.INSTANCE.getService().removeDashboardOnlineUsers(dashboardId, this);
						}
						
						@Override
						public void onError(RetrofitError error) {
							super.onError(error);
							Log.e(TAG, "error on removeDashboardOnlineUsers");
						}
						
					});
				} catch(RejectedExecutionException e){
					//Ignore.
				}
			}
		});
	}
	
	
	public void addDashboardSeen(final String dashboardId, final ImageInfo timestamp){
		executeRequest(new Runnable() {
			@Override
			public void run() {
				try{
					JalmeVioApiHelper.INSTANCE.getService().addDashboardSeen(dashboardId, timestamp, new JalmeVioApiCallback<Response>(){
						@Override
						public void success(Response response, Response response2) {
							// dashboardId is passed along with the raw response, unlike the
							// online-user calls, which forward only the response.
							JalmeVioCore.getInstance().onAddDashboardSeen(dashboardId, response);
						}
	
						@Override
						protected void retry() {
							JalmeVioApiHelper.INSTANCE.getService().addDashboardSeen(dashboardId, timestamp, this);
						}
						
						@Override
						public void onError(RetrofitError error) {
							super.onError(error);
							Log.e(TAG, "error on addDashboardSeen");
						}
					});
				} catch(RejectedExecutionException e){
					//Ignore.
				}
			}
		});
	}
	
	public void getPendingInvitations(){
		executeRequest(new Runnable() {
			@Override
			public void run() {
				try{
					// The deserialized list of dashboards is forwarded as it is, and the Response
					// argument is unused.
					JalmeVioApiHelper.INSTANCE.getService().getPendingInvitations(new JalmeVioApiCallback<List<Dashboard>>(){
						@Override
						public void success(List<Dashboard> dashboard,
								Response response) {
							JalmeVioCore.getInstance().onGetPendingInvitations(dashboard);
						}

						@Override
						protected void retry() {
							JalmeVioApiHelper.INSTANCE.getService().getPendingInvitations(this);
						}
						
						@Override
						public void onError(RetrofitError error) {
							super.onError(error);
							Log.e(TAG, "error on getPendingInvitations");
							// Unlike getPendingInvitationsAfterLogin, a final failure here is also
							// reported to JalmeVioCore.
							JalmeVioCore.getInstance().onGetPendingInvitationsError();
						}
						
					});
				} catch(RejectedExecutionException e){
					//Ignore.
				}
			}
		});
	}
	
	public void getPendingInvitationsAfterLogin(){
		executeRequest(new Runnable() {
			@Override
			public void run() {
				try{
					// This is the same service call as getPendingInvitations; only the
					// JalmeVioCore success handler differs.
					JalmeVioApiHelper.INSTANCE.getService().getPendingInvitations(new JalmeVioApiCallback<List<Dashboard>>(){
						@Override
						public void success(List<Dashboard> dashboard, Response response) {
							JalmeVioCore.getInstance().onGetPendingInvitationsAfterLogin(dashboard);
						}
						
						@Override
						protected void retry() {
							JalmeVioApiHelper.INSTANCE.getService().getPendingInvitations(this);
						}
						
						@Override
						public void onError(RetrofitError error) {
							super.onError(error);
							Log.e(TAG, "error on getPendingInvitationsAfterLogin");
						}
						
					});
				} catch(RejectedExecutionException e){
					//Ignore.
				}
			}
		});
	}
	
	/**
	 * Updates the user on the server
	 * 		and reports the result to JalmeVioCore onUpdateUserOnly
	 */
	public void updateUserOnly(final User user, final int requestId){
		// user and requestId are captured once, so the task and every retry reuse the same values.
		executeRequest(new Runnable() {
			@Override
			public void run() {
				try{
					// requestId is not sent to the server; it only tags the result or error
					// reported to JalmeVioCore.
					JalmeVioApiHelper.INSTANCE.getService().updateUser(user, new JalmeVioApiCallback<UserResponse>(){
						@Override
						public void success(UserResponse userResponse, Response response) {
							JalmeVioCore.getInstance().onUpdateUserOnly(userResponse, requestId);
						}
						
						@Override
						protected void retry() {
							JalmeVioApiHelper.INSTANCE.getService().updateUser(user, this);
						}
						
						@Override
						public void onError(RetrofitError error) {
							super.onError(error);
							Log.e(TAG, "error on updateUserOnly");
							// The error path reports through onGoogleConnectedError with the same
							// requestId.
							JalmeVioCore.getInstance().onGoogleConnectedError(requestId);
						}
						
					});
				} catch(RejectedExecutionException e){
					//Ignore.
				}
			}
		});
	}
	
	public void inviteFriendLocally(final String invitee, final String dashboardId, final TellFriendListener listener){
		executeRequest(new Runnable() {
			@Override
			public void run() {
				try{
					// The arguments go in as dashboardId first and then invitee, the reverse of
					// this method's parameter order.
					JalmeVioApiHelper.INSTANCE.getService().inviteFriendLocally(dashboardId, invitee, new JalmeVioApiCallback<FriendResponse>(){
						@Override
						public void success(FriendResponse response,
								Response response2) {
							
							// listener reaches JalmeVioCore only on success. On failure it is never
							// called.
							JalmeVioCore.getInstance().oninviteFriendLocallyObtainedReferral(response, listener);
						}

						@Override
						protected void retry() {
							JalmeVioApiHelper.INSTANCE.getService().inviteFriendLocally(dashboardId, invitee, this);
						}
						
						@Override
						public void onError(RetrofitError error) {
							super.onError(error);
							Log.e(TAG, "error on inviteFriendLocally");
						}
						
					});
				} catch(RejectedExecutionException e){
					//Ignore.
				}
			}
		});
	}
}
