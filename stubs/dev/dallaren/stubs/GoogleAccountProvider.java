// Stand-in for Google's account service as a credential provider library brings it to
// androidx.credentials (a sign-in service, not rebuilt here). The manifest names it under
// androidx.credentials.CREDENTIAL_PROVIDER_KEY, so androidx.credentials finds it on a device without
// the framework's credential service. A Google ID token request is answered for a stand-in account
// with an unsigned token built from the request's client id and nonce; a clear succeeds; a request
// whose cancellation signal is cancelled gets no answer.
package dev.dallaren.stubs;

import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAccountProvider implements CredentialProvider {
    private static final String ACCOUNT = "standin.user@example.com";

    public GoogleAccountProvider(Context context) {
    }

    @Override
    public boolean isAvailableOnDevice() {
        // Always true, where the real provider depends on Google Play services being on the
        // device.
        return true;
    }

    private static String part(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        if (signal != null && signal.isCanceled()) return;
        for (CredentialOption option : request.getCredentialOptions()) {
            // Only GetSignInWithGoogleOption is answered; a GetGoogleIdOption ends in
            // NoCredentialException here, though Google's provider answers it as well.
            if (!(option instanceof GetSignInWithGoogleOption)) continue;
            GetSignInWithGoogleOption google = (GetSignInWithGoogleOption) option;
            String token;
            try {
                // An unsigned token (alg none, empty signature) for a fixed address; Google's
                // service issues a signed ID token for the account the user picks.
                token = part(new JSONObject().put("alg", "none").put("typ", "JWT")) + "."
                    + part(new JSONObject().put("aud", google.getServerClientId())
                        .put("nonce", google.getNonce()).put("email", ACCOUNT)) + ".";
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            GoogleIdTokenCredential credential =
                new GoogleIdTokenCredential.Builder().setId(ACCOUNT).setIdToken(token).build();
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
            return;
        }
        executor.execute(() -> callback.onError(new NoCredentialException("No Google sign-in requested")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal signal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        if (signal != null && signal.isCanceled()) return;
        executor.execute(() -> callback.onResult(null));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal signal,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Not offered")));
    }
}
