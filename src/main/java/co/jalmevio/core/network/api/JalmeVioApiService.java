/*
 * Declares the HTTP contract that a Retrofit 1 RestAdapter turns into a client for login,
 * dashboards and their members, invitations, friends, user accounts and dashboard images. Each
 * annotated method maps to one request: the annotation gives the verb and path, @Path fills a
 * placeholder in that path, @Body is serialized by the adapter's converter, and @Part adds a
 * multipart section. Many endpoints come in two forms sharing one path. One is a void method whose
 * trailing callback receives the result asynchronously. The other is a blocking method that
 * returns the converted body or the raw Response, and throws RetrofitError on network or HTTP
 * failure. The constants give a base address and two format templates for signed image URLs.
 */
package co.jalmevio.core.network.api;

import co.jalmevio.core.models.AddFriendsMessage;
import co.jalmevio.core.models.AddMemberResponse;
import co.jalmevio.core.models.Dashboard;
import co.jalmevio.core.models.DashboardMember;
import co.jalmevio.core.models.FacebookFriendsResponse;
import co.jalmevio.core.models.FindPhoneFriendsResponse;
import co.jalmevio.core.models.FriendResponse;
import co.jalmevio.core.models.ImageInfo;
import co.jalmevio.core.models.ImageInfoMessage;
import co.jalmevio.core.models.Invite;
import co.jalmevio.core.models.LoginResponse;
import co.jalmevio.core.models.JalmeVioCodeRequest;
import co.jalmevio.core.models.JalmeVioPasswordChangeRequest;
import co.jalmevio.core.models.JalmeVioTokenResponse;
import co.jalmevio.core.models.JalmeVioUserAuthWithLocale;
import co.jalmevio.core.models.MembersWithLocale;
import co.jalmevio.core.models.NumberValidation;
import co.jalmevio.core.models.RecoverPasswordWithLocale;
import co.jalmevio.core.models.User;
import co.jalmevio.core.models.UserEndpointDTO;
import co.jalmevio.core.models.UserResponse;

import com.google.gson.JsonElement;

import java.util.List;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.mime.TypedFile;

/**
 * Retrofit builds the implementation at runtime from these annotations, so the method signatures,
 * annotations and path strings here are the whole request definition; renaming a Java method
 * changes nothing on the wire, but editing a path string does.
 */
public interface JalmeVioApiService {

    /**
     * Interface fields are implicitly public static final, so callers read this as
     * JalmeVioApiService.BASE_URL; the interface itself never refers to it.
     */
    String BASE_URL = "https://api.example/";

    /**
     * Positional format template: argument 1 fills the path segment before background.png, and
     * arguments 2 to 4 become the AWSAccessKeyId, Expires and Signature query values, e.g.
     * String.format(BACK, id, key, exp, sig); the values are inserted as given, so they must
     * already be URL-safe.
     */
    String BACK = "https://images.example/%1$s/background.png?AWSAccessKeyId=%2$s&Expires=%3$s&Signature=%4$s";
    /**
     * Same four-argument layout as BACK, differing only in the foreground.png file name, so both
     * can be filled from one set of signing values.
     */
    String FORE = "https://images.example/%1$s/foreground.png?AWSAccessKeyId=%2$s&Expires=%3$s&Signature=%4$s";

    /**
     * Blocking call: the User is serialized as the request body and the reply is converted to
     * LoginResponse.
     */
    @POST("/api/login")
    LoginResponse loginOperations(@Body User user);

    // Create dashboard method

    @POST("/api/dashboards/create")
    void createDashboard(JalmeVioApiCallback<Response> callback);

    /**
     * Same path as the callback variant above, but this blocking form sends the given JSON element
     * as the body, while the asynchronous form sends none.
     */
    @POST("/api/dashboards/create")
    Response createDashboard(@Body JsonElement dashboardName);

    //Create unlimited dashboard method

    @POST("/api/dashboards/createUnlimited")
    void createDashboardUnlimited(JalmeVioApiCallback<Response> callback);

    // Conversations API

    @GET("/api/dashboards")
    void getUserDashboards(JalmeVioApiCallback<List<Dashboard>> callback);

    /**
     * {id} is replaced by dashboardId, and the member list is sent as a bare JSON array; the V2
     * variant further down wraps members in MembersWithLocale instead.
     */
    @POST("/api/dashboards/{id}/members/add")
    void addMembersToDashboardByEmail(@Path("id") String dashboardId,
                                      @Body List<DashboardMember> members,
                                      JalmeVioApiCallback<AddMemberResponse> callback);

    /**
     * Same shape as the e-mail variant; only the path differs, so the server decides how each
     * DashboardMember is matched.
     */
    @POST("/api/dashboards/{id}/members/addFacebookId")
    void addMembersToDashboardByFacebookId(@Path("id") String dashboardId,
                                           @Body List<DashboardMember> members,
                                           JalmeVioApiCallback<AddMemberResponse> callback);

    /**
     * Returns the updated Dashboard rather than a raw Response, so callers can refresh local state
     * from the reply.
     */
    @POST("/api/dashboards/{id}/members/remove")
    void removeMembersFromDashboard(@Path("id") String dashboardId,
                                    @Body List<DashboardMember> members,
                                    JalmeVioApiCallback<Dashboard> callback);

    /**
     * Blocking twin of the method above; it must not be called on a thread that cannot wait for
     * network I/O.
     */
    @POST("/api/dashboards/{id}/members/remove")
    Dashboard removeMembersFromDashboard(@Path("id") String dashboardId,
                                         @Body List<DashboardMember> members);

    /**
     * Marks a dashboard as seen, sending an ImageInfo as the body.
     */
    @POST("/api/dashboards/{id}/seen")
    void addDashboardSeen(@Path("id") String dashId, @Body ImageInfo message,
                          JalmeVioApiCallback<Response> callback);

    /**
     * Shares its path with the DELETE below; only the HTTP verb distinguishes adding from removing
     * the caller as an online user.
     */
    @POST("/api/dashboards/{id}/onlineUsers")
    void addDashboardOnlineUsers(@Path("id") String dashId,
                                 JalmeVioApiCallback<Response> callback);

    /**
     * DELETE on the same path as the POST above, with no body.
     */
    @DELETE("/api/dashboards/{id}/onlineUsers")
    void removeDashboardOnlineUsers(@Path("id") String dashId,
                                    JalmeVioApiCallback<Response> callback);

    /**
     * Asynchronous form of acceptV2; the deprecated single-board method below targets the older
     * accept path.
     */
    @POST("/api/dashboards/{id}/invitation/acceptV2")
    void acceptInvitation(@Path("id") String dashboardId,
                          JalmeVioApiCallback<Response> callback);

    /**
     * Blocking form of acceptV2 returning the raw Response, whose status the caller must check
     * itself.
     */
    @POST("/api/dashboards/{id}/invitation/acceptV2")
    Response acceptInvitation(@Path("id") String dashboardId);

    /**
     * Asynchronous rejection; the blocking twin follows.
     */
    @POST("/api/dashboards/{id}/invitation/reject")
    void rejectInvitation(@Path("id") String dashboardId,
                          JalmeVioApiCallback<Response> callback);

    /**
     * Blocking rejection returning the raw Response.
     */
    @POST("/api/dashboards/{id}/invitation/reject")
    Response rejectInvitation(@Path("id") String dashboardId);

    /**
     * Deprecated and still callable; it posts to the older /invitation/accept path, not acceptV2.
     */
    @Deprecated
    @POST("/api/dashboards/{id}/invitation/accept")
    void acceptInvitationSingleBoard(@Path("id") String dashboardId,
                                     JalmeVioApiCallback<Response> callback);

    /**
     * Asynchronous notice that the dashboard was opened; the blocking form below uses the same
     * path.
     */
    @POST("/api/dashboards/{id}/openBoardUsers")
    void informDashboardOpened(@Path("id") String dashboardId,
                          JalmeVioApiCallback<Response> callback);

    /**
     * Blocking form of the opened notice.
     */
    @POST("/api/dashboards/{id}/openBoardUsers")
    Response informDashboardOpened(@Path("id") String dashboardId);

    /**
     * Both forms of this GET return the same list; the choice is only between callback delivery
     * and blocking.
     */
    @GET("/api/dashboards/active")
    void getActiveUserDashboards(JalmeVioApiCallback<List<Dashboard>> callback);

    /**
     * Blocking form returning the converted list.
     */
    @GET("/api/dashboards/active")
    List<Dashboard> getActiveUserDashboards();

    /**
     * Pending invitations come back as Dashboard objects, so the same model serves invited and
     * joined boards.
     */
    @GET("/api/dashboards/invitationsV2")
    void getPendingInvitations(JalmeVioApiCallback<List<Dashboard>> callback);

    /**
     * Asynchronous fetch of one dashboard.
     */
    @GET("/api/dashboards/{id}")
    void getDashboard(@Path("id") String dashboardId,
                      JalmeVioApiCallback<Dashboard> callback);

    /**
     * Blocking fetch of one dashboard.
     */
    @GET("/api/dashboards/{id}")
    Dashboard getDashboard(@Path("id") String dashboardId);

    /**
     * Leaving returns the resulting Dashboard.
     */
    @POST("/api/dashboards/{id}/exit")
    void exitFromDashboard(@Path("id") String dashboardId,
                           JalmeVioApiCallback<Dashboard> callback);

    /**
     * Blocking form of leaving a dashboard.
     */
    @POST("/api/dashboards/{id}/exit")
    Dashboard exitFromDashboard(@Path("id") String dashboardId);

    /**
     * V2 variant: the body is a MembersWithLocale wrapper instead of a bare list.
     */
    @POST("/api/dashboards/{id}/members/addV2")
    void addMembersToDashboardByEmailV2(@Path("id") String dashboardId,
                                        @Body MembersWithLocale members,
                                        JalmeVioApiCallback<AddMemberResponse> callback);

    /**
     * Blocking form of the V2 e-mail add.
     */
    @POST("/api/dashboards/{id}/members/addV2")
    AddMemberResponse addMembersToDashboardByEmailV2(@Path("id") String dashboardId,
                                                     @Body MembersWithLocale members);

    /**
     * V2 Facebook-id add, wrapping members with a locale.
     */
    @POST("/api/dashboards/{id}/members/addFacebookIdV2")
    void addMembersToDashboardByFacebookIdV2(@Path("id") String dashboardId,
                                             @Body MembersWithLocale members,
                                             JalmeVioApiCallback<AddMemberResponse> callback);

    /**
     * Blocking form of the V2 Facebook-id add.
     */
    @POST("/api/dashboards/{id}/members/addFacebookIdV2")
    AddMemberResponse addMembersToDashboardByFacebookIdV2(@Path("id") String dashboardId,
                                                          @Body MembersWithLocale members);

    //Invites API

    @POST("/api/friends/{id}/invitation")
    void inviteFriend(@Path("id") String friendId,
                      @Body MembersWithLocale members,
                      JalmeVioApiCallback<AddMemberResponse> callback);

    /**
     * Blocking twin of inviteFriend, same path and body.
     */
    @POST("/api/friends/{id}/invitation")
    AddMemberResponse inviteFriend(@Path("id") String friendId,
                                   @Body MembersWithLocale members);

    /**
     * The String body is passed through the adapter's converter like any other body.
     */
    @POST("/api/friends/{id}/localInvitation")
    void inviteFriendLocally(@Path("id") String friendId,
                             @Body String oppenId,
                             JalmeVioApiCallback<FriendResponse> callback);

    /**
     * Asynchronous form sharing its path with the blocking method below.
     */
    @POST("/api/friends/tellFriend")
    void tellFriend(@Body String oppenId,
                    JalmeVioApiCallback<FriendResponse> callback);

    /**
     * Blocking form returning FriendResponse.
     */
    @POST("/api/friends/tellFriend")
    FriendResponse tellFriend(@Body String oppenId);

    /**
     * Asynchronous referral acceptance.
     */
    @POST("/api/friends/referralAccept")
    void referralAccept(@Body String oppenId,
                        JalmeVioApiCallback<FriendResponse> callback);

    /**
     * Blocking referral acceptance.
     */
    @POST("/api/friends/referralAccept")
    FriendResponse referralAccept(@Body String oppenId);

    //Users API

    @Deprecated
    @POST("/api/users/generateVerificationCode")
    void generateVerificationCode(@Body NumberValidation phoneNumber,
                                  JalmeVioApiCallback<String> callback);

    /**
     * Deprecated blocking form; the reply body is converted straight to a String.
     */
    @Deprecated
    @POST("/api/users/generateVerificationCode")
    String generateVerificationCode(@Body NumberValidation phoneNumber);

    /**
     * Deprecated asynchronous GET with no parameters.
     */
    @Deprecated
    @GET("/api/users/getVerificationNumber")
    void getVerificationNumber(JalmeVioApiCallback<String> callback);

    /**
     * Deprecated blocking GET returning a String.
     */
    @Deprecated
    @GET("/api/users/getVerificationNumber")
    String getVerificationNumber();

    /**
     * Asynchronous lookup; the body is raw JSON, so the caller builds its shape.
     */
    @POST("/api/users/getPhoneNumber")
    void getPhoneNumber(@Body JsonElement phoneNumber,
                        JalmeVioApiCallback<String> callback);

    /**
     * Blocking lookup returning a String.
     */
    @POST("/api/users/getPhoneNumber")
    String getPhoneNumber(@Body JsonElement phoneNumber);

    /**
     * Deprecated asynchronous code submission.
     */
    @Deprecated
    @POST("/api/users/submitVerificationCode")
    void submitVerificationCode(@Body NumberValidation vericode,
                                JalmeVioApiCallback<String> callback);

    /**
     * Deprecated blocking code submission.
     */
    @Deprecated
    @POST("/api/users/submitVerificationCode")
    String submitVerificationCode(@Body NumberValidation vericode);

    /**
     * Only a blocking form exists for linking.
     */
    @POST("/api/users/linkPhoneNumber")
    Response linkPhoneNumber(@Body String token);

    /**
     * The asynchronous form sends no body, while the blocking form below sends a JSON element on
     * the same path.
     */
    @POST("/api/users/unlinkPhoneNumber")
    void unlinkPhoneNumber(JalmeVioApiCallback<Response> callback);

    /**
     * Blocking unlink with a JSON body.
     */
    @POST("/api/users/unlinkPhoneNumber")
    Response unlinkPhoneNumber(@Body JsonElement token);

    /**
     * Asynchronous form of the user update; the blocking twin follows.
     */
    @POST("/api/users")
    void updateUser(@Body User user,
                    JalmeVioApiCallback<UserResponse> callback);

    /**
     * Blocking update returning UserResponse.
     */
    @POST("/api/users")
    UserResponse updateUser(@Body User workedUser);

    /**
     * Asynchronous Facebook link.
     */
    @POST("/api/users/linkFacebook")
    void linkFacebookAccount(@Body User user,
                             JalmeVioApiCallback<Response> callback);

    /**
     * Blocking Facebook link.
     */
    @POST("/api/users/linkFacebook")
    Response linkFacebookAccount(@Body User user);

    /**
     * Unlinking also sends the whole User as the body.
     */
    @POST("/api/users/unlinkFacebook")
    void unlinkFacebookAccount(@Body User user,
                               JalmeVioApiCallback<Response> callback);

    /**
     * Blocking Facebook unlink.
     */
    @POST("/api/users/unlinkFacebook")
    Response unlinkFacebookAccount(@Body User user);

    /**
     * Blocking only; returns the raw Response.
     */
    @POST("/api/users/notifyJalmeVioFriends")
    Response notifyJalmeVioFriends(@Body AddFriendsMessage addFriendsMessage);

    /**
     * Blocking only; it registers the endpoint described by the DTO.
     */
    @POST("/api/users/registerEndpoint")
    Response registerEndpoint(@Body UserEndpointDTO userEndpoint);

    /**
     * The token travels as a URL path segment, not in the body.
     */
    @GET("/api/users/getFacebookFriends/{token}")
    void getFacebookFriends(@Path("token") String token,
                            JalmeVioApiCallback<FacebookFriendsResponse> callback);

    /**
     * Blocking form with the same path token.
     */
    @GET("/api/users/getFacebookFriends/{token}")
    FacebookFriendsResponse getFacebookFriends(@Path("token") String token);

    /**
     * Phone numbers are sent as a JSON array of strings.
     */
    @POST("/api/users/getPhoneFriends")
    void getPhoneFriends(@Body List<String> phoneNumbers,
                         JalmeVioApiCallback<FindPhoneFriendsResponse> callback);

    /**
     * Blocking phone-friend search.
     */
    @POST("/api/users/getPhoneFriends")
    FindPhoneFriendsResponse getPhoneFriends(@Body List<String> phoneNumbers);

    /**
     * Blocking account creation returning the raw Response.
     */
    @POST("/api/users/createJalmeVioUser")
    Response createJalmeVioUser(@Body JalmeVioUserAuthWithLocale user);

    /**
     * Blocking login returning the token response.
     */
    @POST("/api/users/loginJalmeVioUser")
    JalmeVioTokenResponse loginJalmeVioUser(@Body JalmeVioUserAuthWithLocale user);

    /**
     * The reply body is converted to a primitive boolean; because it is blocking, failures surface
     * as RetrofitError rather than false.
     */
    @POST("/api/users/isEmailAvailable")
    boolean isEmailAvailable(@Body String email);

    /**
     * Blocking password recovery.
     */
    @POST("/api/users/recoverPassword")
    Response recoverPassword(@Body RecoverPasswordWithLocale recoverPassword);

    /**
     * The token to revalidate is placed in the path.
     */
    @POST("/api/users/revalidateJalmeVioToken/{token}")
    JalmeVioTokenResponse revalidateJalmeVioToken(@Path("token") String token);

    /**
     * The confirmation code is placed in the path.
     */
    @POST("/api/users/confirmJalmeVioUser/{code}")
    JalmeVioTokenResponse confirmJalmeVioUser(@Path("code") String code);

    /**
     * Returns a fresh token response after the password change.
     */
    @POST("/api/users/changePassword")
    JalmeVioTokenResponse changePassword(@Body JalmeVioPasswordChangeRequest passwordChangeRequest);

    /**
     * Reply body converted to a String.
     */
    @POST("/api/users/changePasswordLink")
    String changePasswordLink(@Body JalmeVioCodeRequest codeRequest);

    /**
     * Asynchronous nudge to the listed members.
     */
    @POST("/api/friends/sendNudge")
    void sendNudge(@Body List<DashboardMember> members,
                    JalmeVioApiCallback<Response> callback);

    /**
     * Blocking nudge returning the raw Response.
     */
    @POST("/api/friends/sendNudge")
    Response sendNudge(@Body List<DashboardMember> members);

    /**
     * Deprecated; asynchronous only.
     */
    @Deprecated
    @POST("/api/invites")
    void requestBetaInvite(@Body Invite invite,
                           JalmeVioApiCallback<Response> callback);

    /**
     * Multipart upload under /api/v2: the two files go in parts named foreground and background,
     * and each TypedFile carries its own MIME type.
     */
    @POST("/api/v2/dashboards/{id}/image")
    @Multipart
    void putDashboardImage(@Path("id") String dashboardId, @Part("foreground")TypedFile fore,
                           @Part("background")TypedFile back,
                           JalmeVioApiCallback<ImageInfo> callback);

    /**
     * Blocking upload returning the stored ImageInfo.
     */
    @POST("/api/v2/dashboards/{id}/image")
    @Multipart
    ImageInfo putDashboardImage(@Path("id") String dashboardId, @Part("foreground") TypedFile fore,
                                @Part("background") TypedFile back);

    /**
     * Uses POST with an ImageInfo body to retrieve image data, returned as ImageInfoMessage.
     */
    @POST("/api/v2/dashboards/{id}/getimage")
    void getDashboardImage(@Path("id") String dashboardId, @Body ImageInfo data,
                                  JalmeVioApiCallback<ImageInfoMessage> callback);

    /**
     * Blocking form of the image fetch.
     */
    @POST("/api/v2/dashboards/{id}/getimage")
    ImageInfoMessage getDashboardImage(@Path("id") String dashboardId, @Body ImageInfo data);

}
