/*
 * Stand-in for the Play services signature verifier (com.google.android.gms.common) under the
 * shrinker name that AppUtils's library code uses. No Google keys exist on this machine, so the
 * trusted signer is the one that signed this app; with test keys allowed, a package signed with an
 * Android debug certificate is trusted too.
 */
package c.c.a.a.e;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public final class j {

  private static j instance;

  public final Context a;
  private final Signature[] trusted;

  private j(Context context) {
    a = context;
    Signature[] own = null;
    try {
      own = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
    } catch (PackageManager.NameNotFoundException e) {
      // Without the app's own signature, no release signer is trusted.
    }
    trusted = own == null ? new Signature[0] : own;
  }

  /** The verifier for this app, made on first use. */
  public static synchronized j a(Context context) {
    if (instance == null) {
      instance = new j(context.getApplicationContext() == null ? context : context.getApplicationContext());
    }
    return instance;
  }

  /** Whether the package has one signer and that signer is trusted. */
  public static synchronized boolean d(PackageInfo packageInfo, boolean allowTestKeys) {
    Signature[] signatures = packageInfo.signatures;
    if (signatures == null || signatures.length != 1) {
      return false;
    }
    if (instance != null && Arrays.asList(instance.trusted).contains(signatures[0])) {
      return true;
    }
    return allowTestKeys && isDebugCertificate(signatures[0]);
  }

  private static boolean isDebugCertificate(Signature signature) {
    try {
      X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
      return certificate.getSubjectX500Principal().getName().contains("CN=Android Debug");
    } catch (CertificateException e) {
      return false;
    }
  }
}
