package app.expansion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import c.d.a.b.a.b_2;
import c.d.a.b.a.c_2;
import c.d.a.b.a.d_2;
import c.d.a.b.a.e;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.downloader.GoogleDownloaderService;
import com.belrebex.xcom2_android.R;

import java.io.File;

public class ExpansionDownloader extends GoogleDownloaderService {
	public FeralGameActivity activity;

	/**
	 * Each call, including every retry from the dialog, builds a fresh request and checker keyed
	 * by this device's ANDROID_ID.
	 */
	public void checkLicense() {
		String deviceId = Settings.Secure.getString(this.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		b_2 request = new b_2( this.activity, new c.d.a.b.a.a_2( GoogleDownloaderService.SALT, this.activity.getPackageName(), deviceId ) );

		// These values are written before the checker is created, so every check starts from the
		// same preset state.
		request.g.c( "lastResponse",     Integer.toString( 2584 ) );
		request.f( "0" );
		request.d( "0" );
		request.e( Long.parseLong( "0" ) );
		request.g( "0" );
		request.g.a();

		c_2 checker = new c_2( this.activity, request, GoogleDownloaderService.gameName );
		LicenseResultHandler handler = new LicenseResultHandler( this, request );

		synchronized( checker )
		{
			if ( checker.d.a() )
			{
				handler.b( 21047 );
			}
			else
			{
				e pendingCheck = new e(
					checker.d,
					new c.d.a.b.a.f(),
					handler,
					c_2.j_2.nextInt(),
					checker.f,
					checker.g);

				if (checker.a == null) {
					try {
						Intent intent = new Intent(new String(c.d.a.b.a.l.a_2.a("Y29tLmFuZHJvaWQudmVuZGluZy5saWNlbnNpbmcuSUxpY2Vuc2luZ1NlcnZpY2U=")))
								.setPackage(new String(c.d.a.b.a.l.a_2.a("Y29tLmFuZHJvaWQudmVuZGluZw==")));

						boolean bindResult = checker.c_4.bindService(intent, checker, Context.BIND_AUTO_CREATE);
						// A false result from bindService means no connection will arrive, so the
						// check is passed to checker.b instead of being queued.
						if (bindResult) {
							checker.i.offer(pendingCheck);
						} else {
							checker.b(pendingCheck);
						}
					} catch (SecurityException e) {
						// A SecurityException from binding also ends in the no-internet dialog,
						// because c() forwards to a().
						handler.c(6);
					} catch ( c.d.a.b.a.l.b_2 e ) {
						e.printStackTrace();
					}
				} else {
					checker.i.offer(pendingCheck);
					checker.c();
				}
			}
		}

	}

	public ExpansionDownloader(Activity activity) {
		this.activity = (FeralGameActivity)activity;
	}

	public class LicenseResultHandler implements d_2 {
		/**
		 * Each run starts at most one download: the first listed file not yet present in the OBB
		 * directory.
		 */
		public class ObbFileDownloader implements Runnable {
			public final LicenseResultHandler handler;

			@Override
			public void run() {
				int numberOfXObbFiles = this.handler.request.h.size();

				this.handler.downloader.activity.progressMax = numberOfXObbFiles;

				// With zero files nothing starts and the progress dialog is left untouched.
				if (numberOfXObbFiles != 0) {
					// Starts the download of the first missing file only
					for (int n = 0; n < numberOfXObbFiles; n++) {
						String xObbFileName = this.handler.request.c(n);

						File xObbDir = this.handler.downloader.activity.getObbDir();

						if (!xObbDir.isDirectory())
							xObbDir.mkdirs();

						File xObbFile = new File(xObbDir, xObbFileName);

						if (xObbFile.exists())
							continue;

						this.handler.request.c(n);
						// progressBase is the index of the file being fetched, out of
						// progressMax files.
						this.handler.downloader.activity.progressBase = n;
						FeralGameActivity.nativeDownloadURL(
								n < this.handler.request.h.size() ? this.handler.request.h.elementAt(n) : null,
								xObbFile.getAbsolutePath());

						break;
					}

					// This is checked even after starting a download, so the restart happens only
					// when obbPresent is set after the refresh.
					this.handler.downloader.activity.getGooglePlay().checkObbFile();

					if (this.handler.downloader.activity.getGooglePlay().obbPresent) {
						this.handler.downloader.activity.progressMax = 0;
						this.handler.downloader.activity.hideProgressDialog();
						this.handler.downloader.activity.restartApp();
					}
				}
			}

			public ObbFileDownloader(LicenseResultHandler handler) {
				this.handler = handler;
			}
		}

		public class NoInternetDialog implements Runnable {
			public class RetryOnClick implements DialogInterface.OnClickListener {
				public final NoInternetDialog dialog;

				@Override
				public void onClick(DialogInterface dialog, int id) {
					this.dialog.handler.downloader.checkLicense();
				}

				public RetryOnClick(NoInternetDialog dialog) {
					this.dialog = dialog;
				}
			}

			public final LicenseResultHandler handler;

			@Override
			public void run() {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.handler.downloader.activity);
				// The dialog is not cancelable, so Continue is the only way out, and it reruns the
				// whole license check.
				AlertDialog dialog = dialogBuilder
						.setMessage(this.handler.downloader.activity.getResources().getString(R.string.RemoteResources_CheckInternetConnection))
						.setTitle(this.handler.downloader.activity.getResources().getString(R.string.RemoteResources_NoInternetConnection))
						.setCancelable(false)
						.setPositiveButton(this.handler.downloader.activity.getResources().getString(R.string.GenericUI_Continue), new RetryOnClick(this))
						.create();

				dialog.show();
			}

			public NoInternetDialog(LicenseResultHandler handler) {
				this.handler = handler;
			}
		}

		public final b_2 request;
		public final ExpansionDownloader downloader;

		@Override
		public void a(int responseCode) {
			this.downloader.activity.runWhenActive(true, new NoInternetDialog(this));
		}

		@Override
		public void c(int responseCode) {
			// The response code is dropped; every response routed here shows the same retry
			// dialog.
			this.a(0);
		}

		@Override
		public void b(int responseCode) {
			// Each call starts a new thread, keeping the download work off the caller's thread.
			Thread downloadThread = new Thread(new ObbFileDownloader(this));
			downloadThread.start();
		}

		public LicenseResultHandler(ExpansionDownloader downloader, b_2 request) {
			this.downloader = downloader;
			this.request  = request;
		}
	}
}
