/*
 * Serves an HTTP authentication service: JSON login, password change, registration, JWT validation
 * and user validation through a remote service, all backed by DataAPI. The lifecycle callbacks set
 * the shared state: serviceDidExpose builds dataApi and suggections and calls uses() to set up
 * webClient, and the route handlers read all three. Each handler builds one RestAPIResponse and
 * sends it from whichever asynchronous callback finishes, so the logged exit runs before the reply
 * goes out. On a successful login or validation, createJwtToken can attach a signed token to the
 * user, and createSuggestions starts background suggestion jobs that the reply does not wait for.
 */
package com.landabex.bezeq.cloud.restapi.auth;

import com.google.common.collect.Lists;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectUpdate;
import com.landabex.bezeq.cloud.entities.user.Principal;
import com.landabex.bezeq.cloud.entities.user.User;
import com.landabex.bezeq.cloud.library.commons.protocol.RestAPIRequest;
import com.landabex.bezeq.cloud.library.commons.protocol.RestAPIResponse;
import com.landabex.bezeq.cloud.library.dataapi.DataAPI;
import com.landabex.bezeq.cloud.library.dataapi.representations.user.LoginRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.user.UserRequest;
import com.landabex.bezeq.cloud.library.dataapi.representations.user.UserResponse;
import com.landabex.bezeq.cloud.restapi.auth.configuration.AuthConfiguration;
import com.landabex.bezeq.cloud.web.base.BaseRxRestAPI;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.auth.jwt.JWTOptions;
import io.vertx.rxjava.core.http.HttpClient;
import io.vertx.rxjava.ext.web.Router;
import io.vertx.rxjava.ext.web.RoutingContext;

import java.time.Instant;
import java.util.List;

import rx.SingleSubscriber;
import rx.schedulers.Schedulers;

/**
 * Lifecycle service typed by AuthConfiguration; restConf, platform, jwt(), authProvider and
 * webClient come from BaseRxRestAPI.
 */
public class AuthRestAPI extends BaseRxRestAPI<AuthConfiguration> {

    /**
     * Created in serviceDidExpose from the platform database and its configuration; null until
     * that callback runs.
     */
    private DataAPI                         dataApi;
    private HttpClient                      postsClient;

    /**
     * Holds the suggestion jobs started by createSuggestions; built in serviceDidExpose on the
     * same dataApi.
     */
    private SuggectionOperations            suggections;

    @Override
    protected void begin(Future<Void> future) throws Exception {
        entry("begin");
        // The base class starts first; then the service registers under its name and the /auth
        // path, and the same future is passed on instead of being completed here.
        super.begin(future);

        registerService("bezeq-cloud-auth-service", "/auth", future);
        
        exit("begin");
    }

    @Override
    protected void serviceWillExpose() {
    }

    @Override
    protected void serviceDidExpose(Future<Void> future) {
        // Every handler calls dataApi, so requests served before this exposure callback has run
        // would find it null.
        dataApi = new DataAPI(platform.db(), platform.getDbConf().toJsonObj());
        suggections = new SuggectionOperations(dataApi, platform);
        // Sets up webClient for validateUser; failures are logged inside uses() and not rethrown,
        // so exposure goes on without it.
        uses();
    }

    @Override
    protected void serviceExposureError(Future<Void> future, Throwable e) {
        // Every error callback logs the stack trace and fails the lifecycle future with the same
        // cause.
        e.printStackTrace();
        future.fail(e);
    }

    @Override
    protected void serviceWillBegin() {
    }

    @Override
    protected void serviceDidBegin(Future<Void> future) {
        // No extra start-up work is needed, so begin completes at once.
        future.complete();
    }

    @Override
    protected void serviceBeginError(Future<Void> future, Throwable e) {
        e.printStackTrace();
        future.fail(e);
    }

    @Override
    protected void serviceWillEnd() {
    }

    @Override
    protected void serviceDidEnd(Future<Void> future) {
        future.complete();
    }

    @Override
    protected void serviceEndError(Future<Void> future, Throwable e) {
        e.printStackTrace();
        future.fail(e);
    }

    @Override
    public String className() {
        return AuthRestAPI.class.getName();
    }

    @Override
    protected AuthConfiguration loadRestConfiguration() {
        return platform.getServiceConfiguration(AuthConfiguration.class);
    }

    @Override
    protected String serviceName() {
        return "Auth";
    }

    @Override
    protected String servicePath() {
        return "/auth";
    }

    /**
     * Host, port and SSL flag are read from the service configuration, the same values
     * validateUser shows in its logged URL.
     */
    @Override
    public String httpClientHost() {
        return restConf.getBezeqAuthAPIHost();
    }

    @Override
    public int httpClientPort() {
        return restConf.getBezeqAuthAPIPort();
    }

    @Override
    public boolean httpClientIsSSL() {
        return restConf.isBezeqAuthSSL();
    }

    @Override
    public void uses() {

        try {
            // Exceptions are caught and logged so a web client setup error does not break
            // serviceDidExpose.
            useWebClient();
        } catch (Exception e) {
            exception("uses::Exception:", e);
        }
    }

    @Override
    protected void defineRoutes(Router router) {
        entry("defineRoutes: router = ", router);

        // Every route takes and returns JSON and uses blockingHandler, so the handler runs on a
        // worker thread rather than the event loop.
        router.post("/auth/login")
              .consumes("application/json")
              .produces("application/json")
              .blockingHandler(this::login);

        // The password change and admin validation routes live under /api, while login, token and
        // user validation and registration live under /auth.
        router.put("/api/auth/password/change")
        .consumes("application/json")
        .produces("application/json")
        .blockingHandler(this::changePassword);

        router.post("/auth/validate/token")
              .consumes("application/json")
              .produces("application/json")
              .blockingHandler(this::validateJwtToken);

        router.post("/api/admin/auth/validate/token")
        .consumes("application/json")
        .produces("application/json")
        .blockingHandler(this::validateJwtTokenForAdmin);
        
        router.post("/auth/validate/user")
              .consumes("application/json")
              .produces("application/json")
              .blockingHandler(this::validateUser);

        router.post("/auth/register")
              .consumes("application/json")
              .produces("application/json")
              .blockingHandler(this::register);

        exit("defineRoutes");
    }

    /**
     * Convenience overload that leaves the permission and role lists unset.
     */
    private Principal createPrincipal(UserResponse user) {
        return createPrincipal(user, null, null);
    }

    /**
     * Copies the user's identity fields into a Principal, which createJwtToken turns into the
     * token claims.
     */
    private Principal createPrincipal(UserResponse user, List<String> permissions, List<String> roles) {
        Principal claims = new Principal();
        claims.setCloudKey(user.getCloudKey());
        claims.setEmail(user.getEmail());
        claims.setId(user.getId());
        claims.setKey(user.getKey());
        claims.setName(user.getName());
        claims.setRole(user.getRole());
        claims.setStorageKey(user.getStorageKey());
        claims.setType(user.getType());

        // A null list leaves whatever default Principal holds, rather than replacing it with null.
        if(permissions != null) {
            claims.setPermissions(permissions);
        }

        if(roles != null) {
            claims.setRoles(roles);
        }

        debug("loginUser: claims = ", claims);
        return claims;
    }

    /**
     * Changes a password in three chained steps: load the operator named by the request
     * principal's key, re-check the old password by logging in with the stored email, then store
     * the hash of the new password.
     */
    private void changePassword(RoutingContext ctx) {
        entry("changePassword");
        RestAPIRequest request = getRequest(ctx);

        RestAPIResponse res = request.createResponse();
        try {
            // The user key comes from the request's principal, not the body, so the caller can
            // only change their own record.
            Principal principal = getPrincipal(ctx);
            String userKey = principal.getKey();
            debug("changePassword: userKey = ", userKey);

            // Body fields "old" and "new" carry the current and the replacement password.
            String oldPassword = request.getData().getString("old");
            String newPassword = request.getData().getString("new");

            dataApi.getUserOperatorByKey(userKey).subscribe(new SingleSubscriber<UserResponse>() {
                @Override
                public void onSuccess(UserResponse t) {
                    if(t != null) {
                        // Logs in with the stored email, so the old password is checked against
                        // the account that was just loaded.
                        LoginRequest r = new LoginRequest(t.getEmail(), oldPassword);
                        dataApi.loginUser(r)
                               .subscribe(new SingleSubscriber<UserResponse>() {
                            @Override
                            public void onSuccess(UserResponse user) {
                                if(user != null) {
                                    // This ObjectUpdate is a new local in the inner class and is
                                    // separate from the outer RestAPIRequest of the same name.
                                    ObjectUpdate request = new ObjectUpdate();
                                    request.setKey(userKey);
                                    // Only the hash produced by User.hashString is written, never
                                    // the plain new password.
                                    request.addParam("password", User.hashString(newPassword));
                                    dataApi.updateOperatorUser(request).subscribe(new SingleSubscriber<UserResponse>() {
                                        @Override
                                        public void onSuccess(UserResponse user) {
                                            if(user != null) {
                                                // Every branch of the chain ends in exactly one
                                                // sendHttpResponse, either the updated user or a 500
                                                // with a reason.
                                                res.addItem("user", user.toJsonObj());
                                                sendHttpResponse(res, ctx);
                                            } else {
                                                res.fail(500, "Can't change the user's password.", null);
                                                sendHttpResponse(res, ctx);
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            e.printStackTrace();
                                            res.fail(500, e.getMessage(), e);
                                            sendHttpResponse(res, ctx);
                                        }
                                    });
                                } else {
                                    res.fail(500, "Can't verify user.", null);
                                    sendHttpResponse(res, ctx);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                res.fail(500, e.getMessage(), e);
                                sendHttpResponse(res, ctx);
                            }
                        });
                    } else {
                        res.fail(500, "User does not exist", null);
                        sendHttpResponse(res, ctx);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    res.fail(500, e.getMessage(), e);
                    sendHttpResponse(res, ctx);
                }
            });
        } catch (Exception e) {
            exception("changePassword::Exception:", e);
            res.fail(500, e.getMessage(), e);
            sendHttpResponse(res, ctx);
        }
        exit("changePassword");
    }

    /**
     * Logs a user in by email and password; on success the reply holds the user JSON, including a
     * JWT when the configuration supports it.
     */
    private void login(RoutingContext ctx) {
        entry("loginUser");
        RestAPIRequest request = getRequest(ctx);

        RestAPIResponse res = request.createResponse();
        try {
            String email = request.getData().getString("email");
            String password = request.getData().getString("password");

            LoginRequest r = new LoginRequest(email, password);
            dataApi.loginUser(r)
                   .subscribe(new SingleSubscriber<UserResponse>() {
                @Override
                public void onSuccess(UserResponse user) {
                    if(user != null) {
                        // Must run before toJsonObj, because it sets the token on the user object
                        // that is then serialised.
                        createJwtToken(user);
                        res.addItem("user", user.toJsonObj());
                    } else {
                        // A null result means no matching user or password and gives 404, while a
                        // thrown error gives 500.
                        res.fail(404, "User does not exist.", null);
                    }

                    sendHttpResponse(res, ctx);
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    res.fail(500, e.getMessage(), e);
                    sendHttpResponse(res, ctx);
                }
            });
        } catch (Exception e) {
            exception("loginUser::Exception:", e);
            res.fail(500, e.getMessage(), e);
            sendHttpResponse(res, ctx);
        }
        exit("loginUser");
    }

    /**
     * Sets a signed JWT on the user only when the configuration supports JWT; otherwise the user
     * is left as it is.
     */
    private void createJwtToken(UserResponse user) {

        debug("createJwtToken: user = ", user);

        if(restConf.getJwt().isSupportJwt()) {
            // Permissions start with the user's own role and grow by role: ADMIN gives [ADMIN,
            // USER, SUPPORT, PARTNER], SUPPORT gives [SUPPORT, USER, PARTNER], and any other role,
            // such as USER, stays [USER].
            List<String> permissions = Lists.newArrayList();
            permissions.add(user.getRole());

            // higher roles inherit the permissions of the lower ones
            if(user.getRole().equals("ADMIN")) {
                permissions.add("USER");
                permissions.add("SUPPORT");
                permissions.add("PARTNER");
            } else if(user.getRole().equals("SUPPORT")) {
                permissions.add("USER");
                permissions.add("PARTNER");
            }

            Principal claims = createPrincipal(user, permissions, null);

            // The same permission list goes both into the claims and into JWTOptions, so the token
            // carries it twice.
            String token = jwt().generateToken(claims.toJsonObj(),
                                               new JWTOptions().setPermissions(permissions));
            user.setJwtToken(token);
        }
    }

    /**
     * Starts seven suggestion jobs for the user and returns without waiting; each result is
     * handled on a new thread and only logged, so none of them changes the reply.
     */
    private void createSuggestions(UserResponse user, RestAPIResponse res, RoutingContext ctx) {
        entry("createSuggestions");

        suggections.suggestNewMemeber(user)
                    .observeOn(Schedulers.newThread())
                    .subscribe(s -> {
                        debug("createSuggestions: Done check user post state for new members.")  ;
                    });

        suggections.suggestNewAlbum(user)
                    .observeOn(Schedulers.newThread())
                    .subscribe(s -> {
                        debug("createSuggestions: Done check user post state for new albums.")  ;
                    });

        suggections.suggestShareAlbum(user)
                    .observeOn(Schedulers.newThread())
                    .subscribe(s -> {
                        debug("createSuggestions: Done check user post state for share albums.")  ;
                    });

        suggections.suggestOneYearAgo(user)
                    .observeOn(Schedulers.newThread())
                    .subscribe(s -> {
                        debug("createSuggestions: Done check user post state for one year ago.")  ;
                    });

        suggections.suggestPlaylist(user)
                    .observeOn(Schedulers.newThread())
                    .subscribe(s -> {
                        debug("createSuggestions: Done check user post state for playlists.")  ;
                    });

        suggections.suggestMusicBackup(user)
                    .observeOn(Schedulers.newThread())
                    .subscribe(s -> {
                        debug("createSuggestions: Done check user post state for music backup.")  ;
                    });

        suggections.suggestAddToFavorites(user)
                    .observeOn(Schedulers.newThread())
                    .subscribe(s -> {
                        debug("createSuggestions: Done check user post state for favorites.")  ;
                    });

        exit("createSuggestions");
    }

    /**
     * Checks a token with a remote validation service, then looks up the user it names, creating
     * the user when absent, and returns that user with a JWT.
     */
    private void validateUser(RoutingContext ctx) {
        entry("validateUser");

        RestAPIRequest request = getRequest(ctx);

        RestAPIResponse res = request.createResponse();
        try {
            String token = request.getData().getString("token");
            // A missing token is a normal reply with validate set to false, not an error status.
            if(token == null) {
                res.addItem("validate", false);
                sendHttpResponse(res, ctx);
                return;
            }

            RestAPIRequest validateRequest = new RestAPIRequest();
            validateRequest.addItem("token", token);

            debug("validateUser: restConf = " + restConf + ", webClient = " + webClient);
            // This URL is built only for the debug log; the POST below passes just the validation
            // URI to webClient.
            String url = restConf.getBezeqAuthAPIHost() 
                    + ":" 
                    + restConf.getBezeqAuthAPIPort() 
                    + restConf.getBezeqValidateUri();
            
            if(restConf.isBezeqAuthSSL()) {
                url  = "https://" + url;
            } else {
                url = "http://" + url;
            }
            
            debug("validateUser: url = ", url);

            // The body sent is a RestAPIRequest whose only item is the token.
            webClient.httpPost(restConf.getBezeqValidateUri(), null, 
                               validateRequest.toJsonObj(), result -> {
              if(result.succeeded()) {
                  RestAPIResponse validateResponse = new RestAPIResponse(result.result().body());

                  JsonObject jsonUser = validateResponse.getData()
                                            .getJsonObject("user");

                  debug("validateUser: jsonUser = ", jsonUser);
                  if(jsonUser != null) {
                      // The user's id-number field serves as the local user key, so lookup and
                      // creation share one key.
                      String userKey = jsonUser.getString("bezeqIdNumber");

                      UserRequest newUser = new UserRequest();
                      newUser.setBezeqCustomerId(jsonUser.getString("bezeqCustomerId"));
                      newUser.setBezeqIdNumber(jsonUser.getString("bezeqIdNumber"));
                      newUser.setEmail(jsonUser.getString("email"));
                      newUser.setKey(userKey);
                      newUser.setPhone(jsonUser.getString("phone"));
                      // Parent defaults to false when the remote user has no such field.
                      newUser.setParent(jsonUser.getBoolean("parent", false));

                      String password = jsonUser.getString("password");
                      // getString with a default returns NO_TOKEN when the field is absent from
                      // the remote user.
                      String ppToken = jsonUser.getString("ppToken", "NO_TOKEN");
                      newUser.setPassword(password);
                      newUser.setPpToken(ppToken);

                      // The new flag is set only when both ppToken and password come out null.
                      if(ppToken == null && password == null) {
                          newUser.setNew(true);
                      }

                      dataApi.getUserByKey(userKey)
                             .subscribe(new SingleSubscriber<UserResponse>() {
                          @Override
                          public void onSuccess(UserResponse user) {
                              debug("onSuccess: user = ", user);

                              if(user == null) {
                                  // user does not exist we need to create it.
                                  dataApi.createUser(newUser)
                                         .subscribe(new SingleSubscriber<UserResponse>() {
                                      // Newly created users get a token but no suggestion jobs;
                                      // only an existing user gets those, in the branch below.
                                      @Override
                                      public void onSuccess(UserResponse user) {
                                          createJwtToken(user);
                                          res.addItem("user", user.toJsonObj());
                                          sendHttpResponse(res, ctx);
                                      }

                                      @Override
                                      public void onError(Throwable e) {
                                          e.printStackTrace();
                                          res.fail(500, e.getMessage(), e);
                                          sendHttpResponse(res, ctx);
                                      }
                                  });
                              } else {
                                  // user exists: create the JWT token and the suggestions.
                                  createJwtToken(user);
                                  res.addItem("user", user.toJsonObj());
                                  // Suggestions start before the reply is sent, but the reply does
                                  // not wait for them.
                                  createSuggestions(user, res, ctx);
                                  sendHttpResponse(res, ctx);
                              }
                          }

                          @Override
                          public void onError(Throwable e) {
                              e.printStackTrace();
                              res.fail(500, e.getMessage(), e);
                              sendHttpResponse(res, ctx);
                          }
                      });
                  } else {
                      res.fail(500, "Unable to validate token.", result.cause());
                      sendHttpResponse(res, ctx);
                  }
              } else {
                  res.fail(500, "Unable to validate token.", result.cause());
                  sendHttpResponse(res, ctx);
              }
            });
        } catch (Exception e) {
            exception("validateUser::Exception:", e);
            res.fail(500, e.getMessage(), e);
            sendHttpResponse(res, ctx);
        }

        exit("validateUser");
    }

    /**
     * Checks a JWT with authProvider and returns validate true or false; a valid token also starts
     * suggestion jobs for the user it names.
     */
    private void validateJwtToken(RoutingContext ctx) {
        entry("validateJwtToken");
        RestAPIRequest request = getRequest(ctx);

        RestAPIResponse res = request.createResponse();
        try {
            String token = request.getData().getString("token");

            if(token == null) {
                res.addItem("validate", false);
                sendHttpResponse(res, ctx);
                return;
            }

            // Every "Bearer " substring is removed and the result trimmed, so "Bearer abc "
            // becomes "abc" before it is checked.
            token = token.replace("Bearer ", "");

            JsonObject jwt = new JsonObject().put("jwt", token.trim());
            authProvider.authenticate(jwt, result -> {
                boolean isValide = false;
                if (result.succeeded()) {
                    isValide = true;
                    io.vertx.rxjava.ext.auth.User u = result.result();
                    debug("validateJwtToken: u = ", u.principal());

                    // createdAt and updatedAt are set to the current epoch milliseconds on the
                    // principal itself before it is wrapped as a UserResponse.
                    long now = Instant.now().toEpochMilli();
                    JsonObject principal = u.principal();
                    principal.put("createdAt", now);
                    principal.put("updatedAt", now);

                    UserResponse user = new UserResponse(principal);
                    debug("validateJwtToken: user = ", user);

                    createSuggestions(user, res, ctx);
                } else {
                    // An invalid token is only logged; the reply still succeeds and carries
                    // validate false.
                    result.cause().printStackTrace();
                }

                res.addItem("validate", isValide);
                sendHttpResponse(res, ctx);
            });
        } catch (Exception e) {
            exception("validateJwtToken::Exception:", e);
            res.fail(500, e.getMessage(), e);
            sendHttpResponse(res, ctx);
        }

        exit("validateJwtToken");
    }

    /**
     * Same token check as validateJwtToken, but a valid token also returns its principal as the
     * user and starts no suggestion jobs.
     */
    private void validateJwtTokenForAdmin(RoutingContext ctx) {
        entry("validateJwtTokenForAdmin");
        RestAPIRequest request = getRequest(ctx);

        RestAPIResponse res = request.createResponse();
        try {
            String token = request.getData().getString("token");

            if(token == null) {
                res.addItem("validate", false);
                sendHttpResponse(res, ctx);
                return;
            }

            token = token.replace("Bearer ", "");

            JsonObject jwt = new JsonObject().put("jwt", token.trim());
            authProvider.authenticate(jwt, result -> {
                boolean isValide = false;
                if (result.succeeded()) {
                    isValide = true;
                }

                res.addItem("validate", isValide);
                if (isValide) {
                    // result.result() is read only when authentication succeeded, since otherwise
                    // there is no user to return.
                    res.addItem("user", result.result().principal());
                }
                sendHttpResponse(res, ctx);
            });
        } catch (Exception e) {
            exception("validateJwtTokenForAdmin::Exception:", e);
            res.fail(500, e.getMessage(), e);
            sendHttpResponse(res, ctx);
        }

        exit("validateJwtTokenForAdmin");
    }

    /**
     * Creates a user from the posted fields and returns the stored user; any error gives 500 with
     * a fixed message.
     */
    private void register(RoutingContext ctx) {
        entry("createUser");

        // Unlike the other handlers, the response starts empty and is tied to the request with
        // applyRequest, which is built straight from the JSON body.
        RestAPIResponse response = new RestAPIResponse();
        try {
            RestAPIRequest request = new RestAPIRequest(ctx.getBodyAsJson());

            response.applyRequest(request);

            String email = request.getData().getString("email");
            String phone = request.getData().getString("phone");
            String bezeqIdNumber = request.getData().getString("bezeqIdNumber");
            String bezeqCustomerId = request.getData().getString("bezeqCustomerId");
            String ppToken = request.getData().getString("ppToken");
            String password = request.getData().getString("password");
            // isParent defaults to false when the body leaves it out.
            boolean isParent = request.getData().getBoolean("isParent", false);

            UserRequest user = new UserRequest();
            user.setBezeqCustomerId(bezeqCustomerId);
            user.setBezeqIdNumber(bezeqIdNumber);
            user.setEmail(email);
            // The id number is used as the user key, the same choice validateUser makes, so both
            // paths look up the same record.
            user.setKey(bezeqIdNumber);
            user.setPassword(password);
            user.setPhone(phone);
            user.setPpToken(ppToken);
            user.setParent(isParent);

            // A user posted with neither a ppToken nor a password is marked new.
            if(ppToken == null && password == null) {
                user.setNew(true);
            }

            dataApi.createUser(user)
                   .subscribe(new SingleSubscriber<UserResponse>() {
                @Override
                public void onSuccess(UserResponse user) {
                    response.addItem("user", user.toJsonObj());
                    sendHttpResponse(response, ctx);
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    response.fail(500, "Unable to create a user", e);
                    sendHttpResponse(response, ctx);
                }
            });
        } catch (Exception e) {
            exception("createUser::Exception:", e);
            response.fail(500, "Unable to create a user", e);
            sendHttpResponse(response, ctx);
        }
        exit("createUser");
    }

    @Override
    protected void end(Future<Void> future) throws Exception {
        entry("end");
        // Shutdown is left to the base class; only entry and exit are logged here.
        super.end(future);
        exit("end");
    }
}
