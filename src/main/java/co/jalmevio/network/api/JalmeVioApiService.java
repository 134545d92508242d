/*
 * Declares the client's HTTP contract with the app server as a Retrofit 1 interface. Each method
 * maps one route, and its annotations set the HTTP verb, the path, and whether each argument
 * becomes a path segment, a converted request body or a multipart part. Most routes appear twice:
 * once as a blocking method that returns the decoded result, and once as a void method whose last
 * parameter is a callback receiving that same type. Methods typed Response return the raw HTTP
 * reply without decoding it. The routes cover users and login, dashboards and their members,
 * invitations, dashboard images, friends and phone verification.
 */
package co.jalmevio.network.api;

import co.jalmevio.models.AddFriendsMessage;
import co.jalmevio.models.AddMemberResponse;
import co.jalmevio.models.Dashboard;
import co.jalmevio.models.DashboardMember;
import co.jalmevio.models.FacebookFriendsResponse;
import co.jalmevio.models.FindPhoneFriendsResponse;
import co.jalmevio.models.FriendResponse;
import co.jalmevio.models.ImageInfo;
import co.jalmevio.models.ImageInfoMessage;
import co.jalmevio.models.Invite;
import co.jalmevio.models.LoginResponse;
import co.jalmevio.models.JalmeVioCodeRequest;
import co.jalmevio.models.JalmeVioPasswordChangeRequest;
import co.jalmevio.models.JalmeVioTokenResponse;
import co.jalmevio.models.JalmeVioUserAuthWithLocale;
import co.jalmevio.models.MembersWithLocale;
import co.jalmevio.models.NumberValidation;
import co.jalmevio.models.RecoverPasswordWithLocale;
import co.jalmevio.models.User;
import co.jalmevio.models.UserResponse;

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

public interface JalmeVioApiService {

    /**
     * Interface fields are implicitly public static final, so callers read this as
     * JalmeVioApiService.BASE_URL without an instance.
     */
    String BASE_URL = "https://app-server.example/";

    /**
     * Both updateUser overloads post the whole User object as the body to the same route, and the
     * blocking one decodes the reply into a UserResponse.
     */
    @POST("/api/users")
    UserResponse updateUser(@Body User user);

    @POST("/api/users")
    void updateUser(@Body User user, JalmeVioApiCallback<UserResponse> cb);

    /**
     * Creates a dashboard with no request body and returns the reply undecoded, so the caller must
     * read any result from the raw Response itself.
     */
    @POST("/api/dashboards/createQuestion")
    Response createDashboard();

    @POST("/api/dashboards/createQuestion")
    void createDashboard(JalmeVioApiCallback<Response> cb);


    /**
     * Same empty-body creation, but on the createUnlimited route and only in callback form.
     */
    @POST("/api/dashboards/createUnlimited")
    void createDashboardUnlimited(JalmeVioApiCallback<Response> cb);

    /**
     * Returns only the active dashboards; getUserDashboards below calls the bare dashboards route
     * and has only a callback form.
     */
    @GET("/api/dashboards/active")
    List<Dashboard> getActiveUserDashboards();

    @GET("/api/dashboards/active")
    void getActiveUserDashboards(JalmeVioApiCallback<List<Dashboard>> cb);

    @GET("/api/dashboards")
    void getUserDashboards(JalmeVioApiCallback<List<Dashboard>> cb);

    /**
     * Posts the User for login and decodes a LoginResponse; it has no callback form, so it blocks
     * and belongs off the Android UI thread.
     */
    @POST("/api/login")
    LoginResponse loginOperations(@Body User user);

    /**
     * The id argument replaces {id} in the path; nothing else is sent, and the raw response is
     * returned.
     */
    @POST("/api/dashboards/{id}/openBoardUsers")
    Response informDashboardOpened(@Path("id") String id);

    @POST("/api/dashboards/{id}/openBoardUsers")
    void informDashboardOpened(@Path("id") String id, JalmeVioApiCallback<Response> cb);

    /**
     * Leaving a dashboard decodes the reply body into a Dashboard object.
     */
    @POST("/api/dashboards/{id}/exit")
    Dashboard exitFromDashboard(@Path("id") String id);

    @POST("/api/dashboards/{id}/exit")
    void exitFromDashboard(@Path("id") String id, JalmeVioApiCallback<Dashboard> cb);

    /**
     * The first add route takes a bare member list and has only a callback form; the V2 routes
     * wrap the members in MembersWithLocale and offer both forms, and the Facebook-id variants
     * split the same way.
     */
    @POST("/api/dashboards/{id}/members/add")
    void addMembersToDashboardByEmail(@Path("id") String dashboardId, @Body List<DashboardMember> members, JalmeVioApiCallback<AddMemberResponse> cb);

    @POST("/api/dashboards/{id}/members/addV2")
    AddMemberResponse addMembersToDashboardByEmailV2(@Path("id") String dashboardId, @Body MembersWithLocale members);

    @POST("/api/dashboards/{id}/members/addV2")
    void addMembersToDashboardByEmailV2(@Path("id") String dashboardId, @Body MembersWithLocale members, JalmeVioApiCallback<AddMemberResponse> cb);

    @POST("/api/dashboards/{id}/members/addFacebookId")
    void addMembersToDashboardByFacebookId(@Path("id") String dashboardId, @Body List<DashboardMember> members, JalmeVioApiCallback<AddMemberResponse> cb);

    @POST("/api/dashboards/{id}/members/addFacebookIdV2")
    AddMemberResponse addMembersToDashboardByFacebookIdV2(@Path("id") String dashboardId, @Body MembersWithLocale members);

    @POST("/api/dashboards/{id}/members/addFacebookIdV2")
    void addMembersToDashboardByFacebookIdV2(@Path("id") String dashboardId, @Body MembersWithLocale members, JalmeVioApiCallback<AddMemberResponse> cb);

    /**
     * Removal sends the members to drop as the body and decodes the reply as a Dashboard.
     */
    @POST("/api/dashboards/{id}/members/remove")
    Dashboard removeMembersFromDashboard(@Path("id") String dashboardId, @Body List<DashboardMember> members);

    @POST("/api/dashboards/{id}/members/remove")
    void removeMembersFromDashboard(@Path("id") String dashboardId, @Body List<DashboardMember> members, JalmeVioApiCallback<Dashboard> cb);

    /**
     * Nudges go to a list of members, with no dashboard id in the path.
     */
    @POST("/api/friends/sendNudge")
    Response sendNudge(@Body List<DashboardMember> members);

    @POST("/api/friends/sendNudge")
    void sendNudge(@Body List<DashboardMember> members, JalmeVioApiCallback<Response> cb);

    @GET("/api/dashboards/{id}")
    Dashboard getDashboard(@Path("id") String id);

    @GET("/api/dashboards/{id}")
    void getDashboard(@Path("id") String id, JalmeVioApiCallback<Dashboard> cb);

    /**
     * Deprecated, callback-only accept on the plain invitation route; acceptInvitation below posts
     * to acceptV2 instead.
     */
    @POST("/api/dashboards/{id}/invitation/accept")
    @Deprecated
    void acceptInvitationSingleBoard(@Path("id") String dashboardId, JalmeVioApiCallback<Response> cb);

    /**
     * Pending invitations come back as Dashboard objects from the V2 listing route.
     */
    @GET("/api/dashboards/invitationsV2")
    void getPendingInvitations(JalmeVioApiCallback<List<Dashboard>> cb);

    @POST("/api/dashboards/{id}/invitation/acceptV2")
    Response acceptInvitation(@Path("id") String dashboardId);

    @POST("/api/dashboards/{id}/invitation/acceptV2")
    void acceptInvitation(@Path("id") String dashboardId, JalmeVioApiCallback<Response> cb);

    @POST("/api/dashboards/{id}/invitation/reject")
    Response rejectInvitation(@Path("id") String dashboardId);

    @POST("/api/dashboards/{id}/invitation/reject")
    void rejectInvitation(@Path("id") String dashboardId, JalmeVioApiCallback<Response> cb);

    /**
     * Uses POST because the ImageInfo argument travels in the body; the reply decodes to an
     * ImageInfoMessage.
     */
    @POST("/api/v2/dashboards/{id}/getimage")
    ImageInfoMessage getDashboardImage(@Path("id") String dashboardId, @Body ImageInfo hash);

    @POST("/api/v2/dashboards/{id}/getimage")
    void getDashboardImage(@Path("id") String dashboardId, @Body ImageInfo hash, JalmeVioApiCallback<ImageInfoMessage> cb);

    /**
     * Password recovery has only a blocking form and returns the raw response.
     */
    @POST("/api/users/recoverPassword")
    Response recoverPassword(@Body RecoverPasswordWithLocale recoverPassword);

    /**
     * Marks a dashboard as seen, sending an ImageInfo body along with the id in the path.
     */
    @POST("/api/dashboards/{id}/seen")
    void addDashboardSeen(@Path("id") String dashboardId, @Body ImageInfo hash, JalmeVioApiCallback<Response> cb);

    /**
     * Multipart upload in which the first file goes in the part named foreground and the second in
     * the part named background; the reply decodes to an ImageInfo.
     */
    @Multipart
    @POST("/api/v2/dashboards/{id}/image")
    void putDashboardImage(@Path("id") String dashboardId, @Part("foreground") TypedFile file, @Part("background") TypedFile imageFile, JalmeVioApiCallback<ImageInfo> cb);

    @Multipart
    @POST("/api/v2/dashboards/{id}/image")
    ImageInfo putDashboardImage(@Path("id") String dashboardId, @Part("foreground") TypedFile file, @Part("background") TypedFile imageFile);

    /**
     * POST and DELETE on the same onlineUsers path act as the add and remove calls, differing only
     * by HTTP verb.
     */
    @POST("/api/dashboards/{id}/onlineUsers")
    void addDashboardOnlineUsers(@Path("id") String dashboardId, JalmeVioApiCallback<Response> cb);

    @DELETE("/api/dashboards/{id}/onlineUsers")
    void removeDashboardOnlineUsers(@Path("id") String dashboardId, JalmeVioApiCallback<Response> cb);

    /**
     * The Facebook token is placed in the URL path, not in a body.
     */
    @GET("/api/users/getFacebookFriends/{token}")
    void getFacebookFriends(@Path("token") String token, JalmeVioApiCallback<FacebookFriendsResponse> cb);

    @GET("/api/users/getFacebookFriends/{token}")
    FacebookFriendsResponse getFacebookFriends(@Path("token") String token);

    @Deprecated
    @POST("/api/invites")
    void requestBetaInvite(@Body Invite invite, JalmeVioApiCallback<Response> cb);

    /**
     * The path segment here is an invitation id rather than a dashboard id, and the invitee
     * travels in a MembersWithLocale body.
     */
    @POST("/api/friends/{id}/invitation")
    AddMemberResponse inviteFriend(@Path("id") String invitationId, @Body MembersWithLocale member);

    @POST("/api/friends/{id}/invitation")
    void inviteFriend(@Path("id") String invitationId, @Body MembersWithLocale member, JalmeVioApiCallback<AddMemberResponse> cb);

    /**
     * The local invitation sends the member as a plain String body and decodes a FriendResponse.
     */
    @POST("/api/friends/{id}/localInvitation")
    void inviteFriendLocally(@Path("id") String invitationId, @Body String member, JalmeVioApiCallback<FriendResponse> cb);

    /**
     * tellFriend and referralAccept each post only the inviter id, as a String body.
     */
    @POST("/api/friends/tellFriend")
    void tellFriend(@Body String inviterId, JalmeVioApiCallback<FriendResponse> cb);

    @POST("/api/friends/tellFriend")
    FriendResponse tellFriend(@Body String inviterId);


    @POST("/api/friends/referralAccept")
    void referralAccept(@Body String inviterId, JalmeVioApiCallback<FriendResponse> cb);

    @POST("/api/friends/referralAccept")
    FriendResponse referralAccept(@Body String inviterId);

    /**
     * Facebook link and unlink each post the whole User and return the raw reply.
     */
    @POST("/api/users/linkFacebook")
    void linkFacebookAccount(@Body User user, JalmeVioApiCallback<Response> cb);

    @POST("/api/users/linkFacebook")
    Response linkFacebookAccount(@Body User user);

    @POST("/api/users/unlinkFacebook")
    void unlinkFacebookAccount(@Body User user, JalmeVioApiCallback<Response> cb);

    @POST("/api/users/unlinkFacebook")
    Response unlinkFacebookAccount(@Body User user);

    /**
     * Sends the given phone numbers as a list body; the matches come back in a
     * FindPhoneFriendsResponse.
     */
    @POST("/api/users/getPhoneFriends")
    void getPhoneFriends(@Body List<String> phoneNumbers, JalmeVioApiCallback<FindPhoneFriendsResponse> cb);

    @POST("/api/users/getPhoneFriends")
    FindPhoneFriendsResponse getPhoneFriends(@Body List<String> phoneNumbers);

    @POST("/api/users/notifyJalmeVioFriends")
    Response notifyJalmeVioFriends(@Body AddFriendsMessage user);

    /**
     * createJalmeVioUser returns the raw reply, while loginJalmeVioUser and the password-change,
     * confirmation and revalidation calls below decode a JalmeVioTokenResponse.
     */
    @POST("/api/users/createJalmeVioUser")
    Response createJalmeVioUser(@Body JalmeVioUserAuthWithLocale auth);

    @POST("/api/users/loginJalmeVioUser")
    JalmeVioTokenResponse loginJalmeVioUser(@Body JalmeVioUserAuthWithLocale auth);

    /**
     * Decodes the reply as a plain String rather than a model object.
     */
    @POST("/api/users/changePasswordLink")
    String changePasswordLink(@Body JalmeVioCodeRequest codeRequest);

    @POST("/api/users/changePassword")
    JalmeVioTokenResponse changePassword(@Body JalmeVioPasswordChangeRequest napr);

    /**
     * The confirmation code here, and the token in revalidateJalmeVioToken, are both placed in the
     * URL path.
     */
    @POST("/api/users/confirmJalmeVioUser/{code}")
    JalmeVioTokenResponse confirmJalmeVioUser(@Path("code") String code);

    @POST("/api/users/revalidateJalmeVioToken/{token}")
    JalmeVioTokenResponse revalidateJalmeVioToken(@Path("token") String token);

    /**
     * The three verification calls exchange plain Strings: generate and submit send a
     * NumberValidation body, while getVerificationNumber sends nothing.
     */
    @POST("/api/users/generateVerificationCode")
    void generateVerificationCode(@Body NumberValidation numberValidation, JalmeVioApiCallback<String> cb);

    @POST("/api/users/generateVerificationCode")
    String generateVerificationCode(@Body NumberValidation numberValidation);

    @GET("/api/users/getVerificationNumber")
    void getVerificationNumber(JalmeVioApiCallback<String> cb);

    @GET("/api/users/getVerificationNumber")
    String getVerificationNumber();

    @POST("/api/users/submitVerificationCode")
    void submitVerificationCode(@Body NumberValidation verificationInfo, JalmeVioApiCallback<String> cb);

    @POST("/api/users/submitVerificationCode")
    String submitVerificationCode(@Body NumberValidation verificationInfo);

    /**
     * Both unlinkPhoneNumber and getPhoneNumber use POST with no body.
     */
    @POST("/api/users/unlinkPhoneNumber")
    Response unlinkPhoneNumber();

    @POST("/api/users/unlinkPhoneNumber")
    void unlinkPhoneNumber(JalmeVioApiCallback<Response> cb);

    @POST("/api/users/getPhoneNumber")
    void getPhoneNumber(JalmeVioApiCallback<String> cb);

    @POST("/api/users/getPhoneNumber")
    String getPhoneNumber();

    /**
     * Has only a blocking form; the email string is the body, and the reply is decoded straight to
     * a boolean.
     */
    @POST("/api/users/isEmailAvailable")
    boolean isEmailAvailable(@Body String email);

}
