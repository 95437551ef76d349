/*
 * Binds a licensing service and runs queued licence checks against it. The constructor starts a
 * private handler thread and binds the service. Offering a Request posts runPendingRequests, which
 * waits until the service connects or a bind failure is known. Answers are posted back to the same
 * thread, and GameClient is updated while holding this object's lock before the callback is
 * chosen.
 */
package app.sync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import c.d.a.b.a.LicensingService;

/**
 * The licence check of the startup task. It binds the store's licensing service when created;
 * every Request offered to pendingRequests runs against the service on handler's own thread as
 * soon as the service is connected (also when it was offered after that), and its answer updates
 * client and goes to the request's callback: b allow, a refuse, c error.
 */
public class GameServices implements ServiceConnection {
	public static final SecureRandom RANDOM = new SecureRandom();

	public final Context context;
	public final GameClient client;
	/** The licence public key a licensed answer is verified with. */
	public final String publicKey;
	public final String packageName;
	public final int versionCode;
	public final Handler handler;
	public final Queue<Request> pendingRequests;

	/** The connected service, or null. */
	public LicensingService service;
	/**
	 * Why no connection will arrive: 0 while bound, 2584 (retry) when the service cannot be bound
	 * or spoken to, 6 when binding is not permitted (an error).
	 */
	public int bindFailure;

	public final Runnable runPending = new Runnable() {
		@Override
		public void run() {
			runPendingRequests();
		}
	};

	public GameServices(Context context, GameClient client, String publicKey) {
		this.context = context;
		this.client = client;
		this.publicKey = publicKey;
		this.packageName = context.getPackageName();

		int version = 0;
		try {
			version = (int) context.getPackageManager().getPackageInfo(this.packageName, 0).getLongVersionCode();
		} catch (PackageManager.NameNotFoundException e) {
			// Unknown package: version 0
		}
		this.versionCode = version;

		// A dedicated thread keeps the checks and their answers off the caller's thread and runs
		// them one at a time.
		HandlerThread thread = new HandlerThread("GameServices");
		thread.start();
		this.handler = new Handler(thread.getLooper());

		// Only offer posts runPending. A request queued with add or push would wait until the next
		// post.
		this.pendingRequests = new LinkedList<Request>() {
			@Override
			public boolean offer(Request request) {
				boolean queued = super.offer(request);
				GameServices.this.handler.post(GameServices.this.runPending);
				return queued;
			}
		};

		// Bound the same way as the expansion-file checker binds.
		try {
			Intent intent = new Intent(new String(c.d.a.b.a.l.a_2.a("Y29tLmFuZHJvaWQudmVuZGluZy5saWNlbnNpbmcuSUxpY2Vuc2luZ1NlcnZpY2U=")))
					.setPackage(new String(c.d.a.b.a.l.a_2.a("Y29tLmFuZHJvaWQudmVuZGluZw==")));

			// A failed bind marks the failure as retry, so queued requests are answered rather
			// than waiting for a connection that will not come.
			if (!context.bindService(intent, this, Context.BIND_AUTO_CREATE))
				this.bindFailure = LicensingService.RETRY;
		} catch (SecurityException e) {
			this.bindFailure = 6;
		} catch (c.d.a.b.a.l.b_2 e) {
			this.bindFailure = LicensingService.RETRY;
		}
	}

	/**
	 * Runs on handler. Requests wait while the service is still connecting.
	 */
	public synchronized void runPendingRequests() {
		// No service and no failure means the connection is still pending. Queued requests stay
		// put until onServiceConnected posts runPending again.
		if (this.service == null && this.bindFailure == 0)
			return;

		Request request;
		while ((request = this.pendingRequests.poll()) != null) {
			// The request itself is the listener, so the service's answer arrives in its
			// verifyLicense.
			if (this.service != null)
				this.service.checkLicense(request.nonce, request.packageName, request);
			else if (this.bindFailure == LicensingService.RETRY)
				request.verifyLicense(LicensingService.RETRY, null, null);
			else
				request.callback.c(this.bindFailure);
		}
	}

	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
		this.service = LicensingService.asInterface(binder);
		if (this.service == null)
			this.bindFailure = LicensingService.RETRY;

		// Drains whatever was queued before the connection arrived.
		this.handler.post(this.runPending);
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		// bindFailure stays 0, so later requests wait until the service connects again.
		this.service = null;
	}

	/**
	 * One licence check. The answer is handled on handler, whichever thread it arrives on.
	 */
	public class Request implements LicensingService.Listener {
		public final GameClient client;
		public final c.d.a.b.a.f deviceLimiter;
		public final c.d.a.b.a.d callback;
		public final int nonce;
		public final String packageName;
		public final int versionCode;

		public Request(GameClient client, c.d.a.b.a.f deviceLimiter, c.d.a.b.a.d callback, int nonce, String packageName, int versionCode) {
			this.client = client;
			this.deviceLimiter = deviceLimiter;
			this.callback = callback;
			this.nonce = nonce;
			this.packageName = packageName;
			this.versionCode = versionCode;
		}

		@Override
		public void verifyLicense(final int responseCode, final String signedData, final String signature) {
			// Posting to handler means handleResponse always runs on the GameServices thread.
			GameServices.this.handler.post(new Runnable() {
				@Override
				public void run() {
					handleResponse(responseCode, signedData, signature);
				}
			});
		}

		/**
		 * A licensed answer counts only once its signature verifies with publicKey; a key that
		 * cannot be read is an error. Access then follows the client's recorded state.
		 */
		public void handleResponse(int responseCode, String signedData, String signature) {
			Map<String, String> values = null;
			if (responseCode == LicensingService.LICENSED) {
				try {
					// Only a licensed answer is checked. Its responseCode is then replaced by the
					// result that deviceLimiter.a gives for the UID value.
					values = c.d.a.b.a.e.a(GameServices.this.publicKey, responseCode, signedData, signature, this.nonce, this.packageName, this.versionCode);
					responseCode = this.deviceLimiter.a(values.get("UID"));
				} catch (InvalidKeySpecException | c.d.a.b.a.l.b_2 e) {
					this.callback.c(c.d.a.b.a.d.ERROR_INVALID_PUBLIC_KEY);
					return;
				} catch (GeneralSecurityException e) {
					// Any other verification failure is recorded as a refusal, which clears the
					// validity and the retries allowed.
					responseCode = LicensingService.NOT_LICENSED;
					values = null;
				}
			}

			boolean allowed;
			// Uses the same lock as runPendingRequests and the connection callbacks, so recording
			// the answer and reading allowAccess cannot be interleaved with them.
			synchronized (GameServices.this) {
				this.client.processResponse(responseCode, values);
				allowed = this.client.allowAccess();
			}

			// The callback receives the final responseCode, after any verification or device-limit
			// change.
			if (allowed)
				this.callback.b(responseCode);
			else
				this.callback.a(responseCode);
		}
	}
}
