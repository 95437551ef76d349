/*
 * Drives Google sign-in for a game activity, reports the outcome to an ActivityHost and then tells
 * the billing services. SignInHelper.signIn first looks at the last signed-in account. If that
 * account is unusable, it builds sign-in options and tries a saved or silent result. If that
 * fails, it launches the interactive intent with request code 1001. Every path that succeeds ends
 * in onSignedIn, which clears the signingIn flag that blocks overlapping attempts. The outer class
 * also finds the main expansion file in the assets or the OBB folder, asks for Drive scope with
 * request code 1002, and signs out.
 */
package com.belrebex.framework;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import app.sync.ActivityRunnable;
import app.sync.ObbFileFilter;
import app.sync.cloud.DriveStorage;
import app.expansion.ExpansionDownloader;
import c.d.a.a.a.e.d.d.i;
import c.d.a.a.a.e.d.d.j;
import c.d.a.a.a.e.d.d.q;
import c.d.a.a.b.m.d_2;
import c.d.a.a.b.m.n.g;
import c.d.a.a.b.m.n.g0;
import c.d.a.a.b.m.n.k0;
import c.d.a.a.b.m.n.l;
import c.d.a.a.b.m.n.m;
import c.d.a.a.b.m.n.o;
import c.d.a.a.b.o.n;
import c.d.a.a.b.o.y;
import c.d.a.a.e.c_2;
import c.d.a.a.f.f.e;
import c.d.a.a.f.f.f;

import com.belrebex.framework.downloader.GoogleDownloaderService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Ties sign-in, expansion-file checks and billing notification to one FeralGameActivity. The host
 * field is cast to FeralGameActivity where checkObbFile uses it, so only such an activity may be
 * set there.
 */
public class FeralGooglePlayServices
{
    /**
     * onSignedIn always passes true here. The id is the player id from the lookup call, null when
     * that call fails or yields no player, or an empty string when account.U() lacks c_2.d.
     */
    public interface ActivityHost
    {
        void onGooglePlayConnected(boolean success, String eventGamePlayerId);
    }

    /**
     * As an inner class it reads activity, host, requestEmail and billingServices from its owning
     * instance, and getOwner hands that instance back to the outer methods.
     */
    public class SignInHelper
    {
        /**
         * Built by the last signIn attempt that needed new options. The interactive fallback
         * launches its intent, and signOut reuses it, building one itself while this is still
         * null.
         */
        public c.d.a.a.a.e.d.b_2 signInClient;
        /**
         * Stays true while an attempt is pending, so repeated signIn calls start nothing new. Only
         * onSignedIn and signOut clear it.
         */
        public boolean signingIn = false;

        /**
         * Receives either an account that was already signed in or one returned by the silent
         * attempt. It skips the host report while host is null, but the billing notice and the
         * flag reset still run.
         */
        public void onSignedIn(GoogleSignInAccount account)
        {
            if (host != null)
            {
                // Picks between the player lookup below and an immediate report with an empty id.
                boolean hasGamesScope = account.U().contains(c_2.d);
                if (hasGamesScope)
                {
                    // Ask the games API for the player and hand the result to the activity
                    Preconditions.checkNotNull(account, "GoogleSignInAccount must not be null");
                    c_2.a_2.a_3 optionsBuilder = new c_2.a_2.a_3(null, null);
                    optionsBuilder.j = account;
                    optionsBuilder.e = 1052947;
                    c_2.a_2 gamesOptions = optionsBuilder.a();
                    c.d.a.a.b.m.c_2 gameClient = new e(activity, gamesOptions);
                    m getPlayerCall = f.a;
                    o.a_2 callBuilder = new o.a_2<>(null);
                    callBuilder.a = new c.d.a.a.f.f.d_2(getPlayerCall);
                    // Wraps f.a in a single API call whose outcome completes tcs. It is then
                    // posted to the manager's handler as message 4, stamped with the current value
                    // of apiManager.f.
                    g0 apiCall = new g0(callBuilder, null, true, 0);
                    TaskCompletionSource tcs = new TaskCompletionSource<>();
                    g apiManager = gameClient.i_2;
                    c.d.a.a.b.m.n.a_2 apiKey = gameClient.h;
                    k0 call = new k0<>(0, apiCall, tcs, apiKey);
                    Handler handler = apiManager.k;
                    int generation = apiManager.f.get();
                    handler.sendMessage(handler.obtainMessage(4, new c.d.a.a.b.m.n.y(call, generation, gameClient)));
                    // The host hears only when this task completes, so in this branch billing is
                    // told and signingIn is cleared first.
                    tcs.getTask().addOnCompleteListener(new OnCompleteListener<c.d.a.a.e.d_2>() {
                        @Override
                        public void onComplete(Task<c.d.a.a.e.d_2> task)
                        {
                            c.d.a.a.e.d_2 player = task.isSuccessful() ? task.getResult() : null;
                            String playerId = player != null ? player.b() : null;
                            host.onGooglePlayConnected(true, playerId);
                        }
                    });
                }
                else
                {
                    host.onGooglePlayConnected(true, "");
                }
            }
            if (billingServices != null)
            {
                billingServices.onPlayServicesConnected();
            }
            signingIn = false;
        }

        /**
         * With forceConsent, an account whose A() is null also triggers a new attempt. The options
         * then get b() and GoogleSignInOptions.m added; requestDriveAccess relies on this path.
         */
        public void signIn(boolean forceConsent)
        {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
            // A new attempt is needed when there is no saved account, when W() is true, or when
            // consent is forced and A() is null. Any other account goes straight to onSignedIn.
            if (account == null || account.W() || (forceConsent && account.A() == null))
            {
                // A request made while another is pending is dropped, not queued.
                if (!signingIn)
                {
                    signingIn = true;
                    GoogleSignInOptions.a_2 builder = new GoogleSignInOptions.a_2(GoogleSignInOptions.r).c(c_2.d);
                    if (requestEmail)
                    {
                        builder.b();
                    }
                    if (forceConsent)
                    {
                        builder.b();
                        builder.a.add(GoogleSignInOptions.m);
                    }
                    GoogleSignInOptions googleSignInOptions = builder.a();
                    // Kept in the field so the failure listener can launch its intent and signOut
                    // can reuse the client.
                    signInClient = new c.d.a.a.a.e.d.b_2(activity, googleSignInOptions);

                    // Silent sign-in: reuse the saved result when its options still cover this request
                    final c.d.a.a.a.e.d.b_2 client = signInClient;
                    d_2 googleApiClient = client.g_2;
                    Context applicationContext = client.a;
                    GoogleSignInOptions requestedOptions = client.c_4;
                    // Read up front. When f() is 3 and no saved result qualifies, a result with
                    // Status code 4 is produced instead of running the i operation.
                    boolean noImplicitSignIn = client.f() == 3;
                    j.a.a("silentSignIn()");
                    j.a.a("getEligibleSavedSignInResult()");
                    Objects.requireNonNull(requestedOptions, "null reference");
                    q storage = q.b(applicationContext);
                    GoogleSignInOptions storedOptions;
                    synchronized (storage)
                    {
                        storedOptions = storage.c_4;
                    }
                    c.d.a.a.a.e.d.c_2 eligibleSavedSignInResult = null;
                    // A saved result qualifies only when stored options exist, both name the same
                    // account (two nulls match), requested f is false, and requested e is false or
                    // both e are set with equal h. The stored scopes must also cover the requested
                    // ones, and the saved account must exist with W() false.
                    if (storedOptions != null)
                    {
                        Account storedAccount = storedOptions.d;
                        Account requestedAccount = requestedOptions.d;
                        boolean sameAccount;
                        if (storedAccount == null)
                        {
                            sameAccount = requestedAccount == null;
                        }
                        else
                        {
                            sameAccount = storedAccount.equals(requestedAccount);
                        }
                        if (sameAccount && !requestedOptions.f)
                        {
                            if (!requestedOptions.e || (storedOptions.e && Objects.equals(requestedOptions.h, storedOptions.h)))
                            {
                                HashSet<Scope> storedScopes = new HashSet<>(storedOptions.U());
                                HashSet<Scope> requestedScopes = new HashSet<>(requestedOptions.U());
                                // For example, stored scopes {A, B} cover requested {A} but not
                                // {A, C}.
                                if (storedScopes.containsAll(requestedScopes))
                                {
                                    q accountStorage = q.b(applicationContext);
                                    GoogleSignInAccount savedAccount;
                                    synchronized (accountStorage)
                                    {
                                        savedAccount = accountStorage.b;
                                    }
                                    if (savedAccount != null && !savedAccount.W())
                                    {
                                        eligibleSavedSignInResult = new c.d.a.a.a.e.d.c_2(savedAccount, Status.RESULT_SUCCESS);
                                    }
                                }
                            }
                        }
                    }

                    // Every branch yields an l around a pending result, so the wiring below treats
                    // saved, refused and live results the same way.
                    l task;
                    if (eligibleSavedSignInResult != null)
                    {
                        j.a.a("Eligible saved sign in result found");
                        Preconditions.checkNotNull(eligibleSavedSignInResult, "Result must not be null");
                        BasePendingResult result = new c.d.a.a.b.m.h<>(googleApiClient);
                        // Completes the pending result at once with the saved account and a
                        // success status.
                        result.g(eligibleSavedSignInResult);
                        task = new l(result);
                    }
                    else
                    {
                        if (noImplicitSignIn)
                        {
                            c.d.a.a.a.e.d.c_2 silentSignInResult = new c.d.a.a.a.e.d.c_2(null, new Status(4, null));
                            Preconditions.checkNotNull(silentSignInResult, "Result must not be null");
                            BasePendingResult result = new c.d.a.a.b.m.h<>(googleApiClient);
                            result.g(silentSignInResult);
                            task = new l(result);
                        }
                        else
                        {
                            j.a.a("trySilentSignIn()");
                            i operation = new i(googleApiClient, applicationContext, requestedOptions);
                            c.d.a.a.b.m.n.d_2 pendingResult = googleApiClient.a(operation);
                            task = new l(pendingResult);
                        }
                    }

                    c.d.a.a.a.e.d.b_2.b_3 resultConverter = c.d.a.a.a.e.d.b_2.j_2;
                    n.b_2 statusConverter = n.a;
                    TaskCompletionSource accountTask = new TaskCompletionSource<>();
                    y statusListener = new y(task, accountTask, resultConverter, statusConverter);
                    // The statusListener receives accountTask and is attached to task.a. The
                    // outcome of accountTask then chooses between onSignedIn and the interactive
                    // fallback.
                    task.a.c(statusListener);
                    accountTask.getTask().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(Task<GoogleSignInAccount> result)
                        {
                            if (result.isSuccessful())
                            {
                                onSignedIn(result.getResult());
                            }
                            else
                            {
                                // Silent sign-in failed, fall back to the interactive flow
                                activity.startActivityForResult(signInClient.d(), 1001);
                            }
                        }
                    });
                }
            }
            else
            {
                onSignedIn(account);
            }
        }

        /**
         * True only when a saved account exists and its A() is non-null. needsDriveAccess and
         * requestDriveAccess branch on this.
         */
        public boolean hasServerAuthCode()
        {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
            return account != null && account.A() != null;
        }

        final FeralGooglePlayServices getOwner()
        {
            return FeralGooglePlayServices.this;
        }
    }

    public FeralGameActivity activity = null;
    public boolean requestEmail = false;
    public SignInHelper signIn = null;
    /**
     * Not set by the constructor. While it is null, onSignedIn reports nothing and checkObbFile
     * shows no UI.
     */
    public ActivityHost host;
    /**
     * Holds the result of the last checkObbFile call.
     */
    public boolean obbPresent = false;
    public ExpansionDownloader downloader = null;
    /**
     * Not set here. When present, it is notified after every onSignedIn call.
     */
    public FeralGoogleBillingServices billingServices;

    public FeralGooglePlayServices(FeralGameActivity activity, boolean requestEmail)
    {
        this.activity = activity;
        this.requestEmail = requestEmail;
		signIn = new SignInHelper();
    }

    /**
     * Publishes the game name for GoogleDownloaderService and creates the downloader only once.
     * The license check runs on every call.
     */
    public void connect()
    {
        GoogleDownloaderService.gameName = activity.getGameName();
        if (downloader == null)
        {
            downloader = new ExpansionDownloader(activity);
        }
        downloader.checkLicense();
    }

    /**
     * A saved account is all that counts here; neither W() nor scopes are checked. A null signIn
     * is treated as connected.
     */
    @Keep
    public boolean isConnected()
    {
        if (signIn == null)
        {
            return true;
        }
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(signIn.getOwner().activity);
        return account != null;
    }

    /**
     * Null when there is no saved account, otherwise the account's c_4 field.
     */
    public String getAccountId()
    {
        String accountId = null;
        if (isConnected())
        {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(signIn.getOwner().activity);
            if (account != null)
            {
                accountId = account.c_4;
            }
        }
        return accountId;
    }

    /**
     * An .obb in the assets root wins at once. Next comes the first file ObbFileFilter accepts in
     * getObbDir, then main.<versionCode>.<package>.obb there. A missing file reruns the license
     * check or posts ActivityRunnable 2, and an unreadable one posts ActivityRunnable 1.
     */
    public boolean checkObbFile()
    {
        // The data file is either bundled in the assets or stored in the OBB folder
        boolean success = false;
        // Used in the file name when the package lookup fails.
        int versionCode = 99999;
        try
        {
            String[] apkFiles = activity.getAssets().list("");
            for (String s : apkFiles)
            {
                if (s.endsWith(".obb"))
                {
                    obbPresent = true;
                    success = true;
                    // Returns before the OBB folder is looked at, with obbPresent already true.
                    return success;
                }
            }
        }
        catch (IOException e)
        {
            // A listing failure is only logged, and the search moves on to the OBB folder.
            e.printStackTrace();
        }
        File mainObbFile = null;
        File obbFolder = activity.getObbDir();
        if (obbFolder != null && obbFolder.isDirectory())
        {
            // Takes the first match. File.list gives no fixed order, so with several matches the
            // choice is not defined.
            String[] fileList = obbFolder.list(new ObbFileFilter(this));
            if (fileList != null && fileList.length > 0)
            {
                mainObbFile = new File(obbFolder, fileList[0]);
            }
            else
            {
                try
                {
                    versionCode = activity
                            .getPackageManager()
                            .getPackageInfo(activity.getPackageName(), 0)
                            .versionCode;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }
                // For example, versionCode 42 and package com.example.game give
                // main.42.com.example.game.obb.
                String fileName = "main." + Integer.toString(versionCode) + "." + activity.getPackageName() + ".obb";
                File tentativePath = new File(obbFolder, fileName);
                if (tentativePath.isFile())
                {
                    mainObbFile = tentativePath;
                }
            }
        }

        if (mainObbFile == null)
        {
            Log.wtf("FeralJava", new AssertionError("Core data file is missing!"));
            if (host != null)
            {
                // The downloader exists only after connect has run; without it, mode 2 is posted
                // to the UI thread instead.
                if (downloader != null)
                {
                    downloader.checkLicense();
                }
                else
                {
                    ((FeralGameActivity)host).runOnUiThread(new ActivityRunnable(((FeralGameActivity)host), 2));
                }
            }
        }
        else if (!obbFolder.canRead() || !mainObbFile.canRead())
        {
            // The file exists but the folder or the file cannot be read, so the check fails after
            // posting mode 1.
            if (host != null)
            {
                ((FeralGameActivity)host).runOnUiThread(new ActivityRunnable(((FeralGameActivity)host), 1));
            }
        }
        else
        {
            success = true;
        }
        // Written on every path past the asset scan, so a later failure clears an earlier success.
        obbPresent = success;
        return success;
    }

    /**
     * True when not signed in, when the saved account lacks DriveStorage.SCOPE, or when
     * hasServerAuthCode is false. Evaluation stops at the first check that holds.
     */
    public boolean needsDriveAccess()
    {
        return !isConnected() || !GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(signIn.getOwner().activity), new Scope(DriveStorage.SCOPE)) || !signIn.hasServerAuthCode();
    }

    /**
     * Returns true whenever signIn exists, which means a request was made, not that access was
     * granted. With A() set, it relaunches sign-in with the account's scopes plus Drive; without
     * it, it forces a consent sign-in.
     */
    public boolean requestDriveAccess()
    {
        boolean success = false;
        if (signIn != null)
        {
            success = true;
            if (signIn.hasServerAuthCode())
            {
                Scope scope = new Scope(DriveStorage.SCOPE);
                FeralGameActivity activity = signIn.getOwner().activity;
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
                if (account != null)
                {
                    Set<Scope> scopes = account.U();
                    scopes.add(scope);
                    GoogleSignInOptions.a_2 builder = new GoogleSignInOptions.a_2();
                    Scope[] scopeArray = scopes.toArray(new Scope[0]);
                    Preconditions.checkNotNull(activity, "Please provide a non-null Activity");
                    Preconditions.checkNotNull(scopeArray, "Please provide at least one scope");
                    if (scopeArray.length > 0)
                    {
                        Scope first = scopeArray[0];
                        builder.c(first, scopeArray);
                    }
                    String accountName = account.e;
                    // A null or empty e leaves the builder's account unset.
                    if (!TextUtils.isEmpty(accountName))
                    {
                        Objects.requireNonNull(accountName, "null reference");
                        Preconditions.checkNotEmpty(accountName);
                        builder.f = new Account(accountName, "com.google");
                    }
                    GoogleSignInOptions googleSignInOptions = builder.a();
                    c.d.a.a.a.e.d.b_2 signInClient = new c.d.a.a.a.e.d.b_2(activity, googleSignInOptions);
                    Intent signInIntent = signInClient.d();
                    activity.startActivityForResult(signInIntent, 1002);
                }
            }
            else
            {
                signIn.signIn(true);
            }
        }
        return success;
    }

    /**
     * A client is needed even when signIn never built one, so one is made with the default
     * options. signingIn is cleared even when no account was signed in.
     */
    public void signOut()
    {
        if (signIn != null)
        {
            if (GoogleSignIn.getLastSignedInAccount(signIn.getOwner().activity) != null)
            {
                if (signIn.signInClient == null)
                {
                    GoogleSignInOptions.a_2 builder = new GoogleSignInOptions.a_2(GoogleSignInOptions.r).c(c_2.d);
                    builder.b();
                    GoogleSignInOptions googleSignInOptions = builder.a();
                    signIn.signInClient = new c.d.a.a.a.e.d.b_2(signIn.getOwner().activity, googleSignInOptions);
                }
                signIn.signInClient.e();
            }
            signIn.signingIn = false;
        }
    }

    /**
     * Does nothing when signIn is null. signIn itself goes straight to onSignedIn when the saved
     * account is usable.
     */
    public void connectIfNeeded()
    {
        if (signIn != null)
        {
            signIn.signIn(false);
        }
    }
}
