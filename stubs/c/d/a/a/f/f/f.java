/*
 * Stand-in for Google Play games (the "get current player" remote call). Not the real library. The
 * player id comes from the signed-in account: "player-" followed by the account id.
 */
package c.d.a.a.f.f;

import c.d.a.a.b.m.n.m;
import c.d.a.a.e.d_2;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class f implements m<e, d_2>
{
    public static final m<e, d_2> a = new f();

    @Override
    public void a(e client, TaskCompletionSource<d_2> source)
    {
        GoogleSignInAccount account = client.c_4.j;
        if (account == null || account.W())
        {
            source.setException(new Exception(new Status(4, "Sign-in required").toString()));
            return;
        }
        source.setResult(new d_2("player-" + account.c_4));
    }
}
