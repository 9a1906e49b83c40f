// Installs the provider and runs both directions of RSA through it, for each TEXT given.
// After the build: java -cp target/classes example/Example.java TEXT...
import com.solrilor.fixup.provider.solriLorRSAPrivateEncrypt;
import com.solrilor.provider.solriLorKM;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import javax.crypto.Cipher;

public class Example {

  public static void main(String[] args) throws Exception {
    Security.addProvider(new solriLorKM()); // as the installed key-management software would be
    Security.addProvider(new solriLorRSAPrivateEncrypt());
    KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    for (String text : args) {
      byte[] input = text.getBytes(StandardCharsets.UTF_8);
      byte[] privateEncrypted = run(Cipher.ENCRYPT_MODE, keys.getPrivate(), input);
      System.out.println("private encrypt, public decrypt: " + new String(
        run(Cipher.DECRYPT_MODE, keys.getPublic(), privateEncrypted), StandardCharsets.UTF_8));
      byte[] publicEncrypted = run(Cipher.ENCRYPT_MODE, keys.getPublic(), input);
      System.out.println("public encrypt, private decrypt: " + new String(
        run(Cipher.DECRYPT_MODE, keys.getPrivate(), publicEncrypted), StandardCharsets.UTF_8));
    }
  }

  private static byte[] run(int mode, Key key, byte[] input) throws Exception {
    Cipher cipher = Cipher.getInstance("RSA", "solriLorRSAPrivateEncrypt");
    cipher.init(mode, key);
    return cipher.doFinal(input);
  }
}
