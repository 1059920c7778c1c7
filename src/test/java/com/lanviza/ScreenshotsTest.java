package com.lanviza;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A hosted activity is captured and reaches the stand-in with its secure view covered, plain and
 * encrypted; with the viewtree and text-on-screen options its view tree and texts go with it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotsTest {

	/** Blue, red (marked secure) and green bands on white. */
	public static class BandsActivity extends Activity {
		/**
		 * Both are kept so the checks can find each band's centre on screen.
		 */
		View blue, secret;

		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			LinearLayout root = new LinearLayout(this);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setBackgroundColor(Color.WHITE);
			blue = band(root, Color.BLUE);
			secret = band(root, Color.RED);
			band(root, Color.GREEN);
			setContentView(root);
			// The red band is the only view marked secure, and the checks expect white at its
			// centre.
			LanviZa.markViewSecure(secret);
		}

		private View band(LinearLayout root, int color) {
			View v = new View(this);
			v.setBackgroundColor(color);
			// -1 is MATCH_PARENT, so each band spans the full width and is 100 px tall, stacked
			// top to bottom.
			root.addView(v, new LinearLayout.LayoutParams(-1, 100));
			return v;
		}
	}

	@After
	public void tearDown() {
		LanviZa.stop();
	}

	@Test
	public void hostedActivityIsCapturedWithSecureViewCoveredThenEncrypted() throws Exception {
		Application app = Host.freshSdk();
		LanviZa.begin(app, "stub-normal");
		String first = Host.sessionToken(10000);
		// The activity comes after the session, so the first ticks find no window.
		BandsActivity activity = Robolectric.buildActivity(BandsActivity.class).setup().get();
		// The stand-in writes the headers after the body.
		assertTrue(Host.waitFor(() -> file(first, "1.headers.txt").isFile(), 20000));
		// The first session has no key yet, so its screenshot is stored as a plain JPEG, 1.jpg.
		assertCovered(activity, Files.readAllBytes(file(first, "1.jpg").toPath()));

		KeyPair pair = setNewPublicKey();
		LanviZa.stop(); // the key exchange event goes out with this session's last events
		assertTrue(Host.waitFor(() -> keyExchange(first) != null, 20000));
		// This exchange from the first session holds the AES key and IV that the second session's
		// screenshot is encrypted with. The key set once carries over to the next begin.
		JSONObject exchange = keyExchange(first);

		LanviZa.begin(app, "stub-normal");
		String second = Host.sessionToken(10000);
		assertTrue(Host.waitFor(() -> file(second, "1.headers.txt").isFile(), 20000));
		Cipher aes = decrypter(pair, exchange);
		// Encrypted screenshots are stored as .bin, and decrypting one must give back the same
		// covered JPEG.
		assertCovered(activity, aes.doFinal(Files.readAllBytes(file(second, "1.bin").toPath())));
	}

	@Test
	public void aKeySetBeforeBeginReachesTheSessionAndItsScreenshotsDecrypt() throws Exception {
		Application app = Host.freshSdk();
		// A key set before begin must still reach this session, so its exchange and its encrypted
		// screenshot arrive in the same session.
		KeyPair pair = setNewPublicKey();
		LanviZa.begin(app, "stub-normal");
		String token = Host.sessionToken(10000);
		BandsActivity activity = Robolectric.buildActivity(BandsActivity.class).setup().get();
		// Both are waited for together because the headers and the exchange can arrive in either
		// order.
		assertTrue(Host.waitFor(() -> file(token, "1.headers.txt").isFile() && keyExchange(token) != null, 20000));

		JSONObject exchange = keyExchange(token);
		Cipher aes = decrypter(pair, exchange);
		assertCovered(activity, aes.doFinal(Files.readAllBytes(file(token, "1.bin").toPath())));
	}

	@Test
	public void viewTreeAndTextOnScreenGoWithTheScreenshot() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout root = new LinearLayout(activity);
		TextView text = new TextView(activity);
		text.setText("Hello on screen");
		root.addView(text);
		EditText pin = new EditText(activity); // a PIN entry: its digits stay out of the tree and the texts
		pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		pin.setText("4711");
		root.addView(pin);
		activity.setContentView(root);
		// The content is set before begin, so the first screenshot (seq 1) already holds the text
		// and the PIN entry.
		LanviZa.begin(Host.freshSdk(), "stub-viewtree"); // options: video,viewtree,text-on-screen
		String token = Host.sessionToken(10000);
		assertTrue(Host.waitFor(() -> file(token, "1.headers.txt").isFile(), 20000));
		LanviZa.stop(); // sends the events in memory
		// The view tree (23) and the texts (28) carry the seq of the screenshot they were taken with.
		JSONObject[] found = new JSONObject[29];
		// The array is indexed by event type, so only slots 23 and 28 are used. A later match of
		// seq 1 overwrites an earlier one.
		assertTrue(Host.waitFor(() -> {
			for (JSONObject e : Host.events(Host.sessionDir(token)))
				if ((e.getInt("type") == 23 || e.getInt("type") == 28) && e.getJSONObject("values").getInt("seq") == 1)
					found[e.getInt("type")] = e.getJSONObject("values");
			return found[23] != null && found[28] != null;
		}, 20000));
		assertTrue(found[23].toString(), found[23].getJSONObject("viewNode").toString().contains("\"text\":\"Hello on screen\""));
		assertTrue(found[28].toString(), found[28].getJSONArray("textOnScreen").toString().contains("\"Hello on screen\""));
		// The PIN digits must appear nowhere, neither in the tree nor in the texts, although the
		// field holds them.
		assertFalse(found[23].toString(), found[23].toString().contains("4711"));
		assertFalse(found[28].toString(), found[28].toString().contains("4711"));
	}

	private static File file(String token, String name) throws Exception {
		// Screenshot files are named by seq inside the session's screenshots folder: 1.jpg is
		// plain, 1.bin is encrypted, and 1.headers.txt holds the headers.
		return new File(new File(Host.sessionDir(token), "screenshots"), name);
	}

	/** The values of the meta event 16 of kind 28 in the session's event batches, or null. */
	static JSONObject keyExchange(String token) throws Exception {
		for (JSONObject e : Host.events(Host.sessionDir(token))) {
			JSONObject values = e.getJSONObject("values");
			// Kind 28 is matched only inside type 16, so the texts event, which is itself type 28,
			// is not taken for the exchange. optInt gives 0 when values has no type.
			if (e.getInt("type") == 16 && values.optInt("type") == 28)
				return values;
		}
		// Returning null while the exchange has not arrived lets waitFor poll this.
		return null;
	}

	/** A new RSA key pair, its public key set on the SDK. */
	static KeyPair setNewPublicKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		// The private key stays in the test to unwrap the AES key and IV that the SDK encrypts
		// with the public one.
		KeyPair pair = generator.generateKeyPair();
		// The SDK takes the public key as Base64 of its X.509 encoding, which is what getEncoded
		// returns for an RSA public key.
		LanviZa.setPublicKey(Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
		return pair;
	}

	/** The AES cipher that decrypts what the SDK encrypted with the key of the exchange. */
	static Cipher decrypter(KeyPair pair, JSONObject exchange) throws Exception {
		// This must match the SDK's cipher: AES in CBC mode with PKCS5 padding, with key and IV
		// from the exchange.
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(unwrap(pair, exchange, "aesKey"), "AES"),
				new IvParameterSpec(unwrap(pair, exchange, "aesIv")));
		return aes;
	}

	/** The AES key or IV: Base64 of the RSA-encrypted Base64 text. */
	private static byte[] unwrap(KeyPair pair, JSONObject values, String name) throws Exception {
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		// There are two layers. values[name] is Base64 of the RSA ciphertext, and the plaintext is
		// itself Base64 text of the raw bytes, decoded on the next line.
		byte[] text = rsa.doFinal(Base64.getDecoder().decode(values.getString(name)));
		return Base64.getDecoder().decode(new String(text, StandardCharsets.US_ASCII));
	}

	private static void assertCovered(BandsActivity activity, byte[] jpeg) {
		assertNotNull("no screenshot", jpeg);
		Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertNotNull("not a JPEG", shot);
		// Pixels are sampled at each band's centre, away from edges that JPEG compression blurs.
		int blue = centre(shot, activity.blue), covered = centre(shot, activity.secret);
		// Loose bounds absorb JPEG colour shifts: blue must be over 200 and red under 60.
		assertTrue(Integer.toHexString(blue), Color.blue(blue) > 200 && Color.red(blue) < 60);
		// The secure band shows the white behind it, not its red.
		assertTrue(Integer.toHexString(covered), Color.red(covered) > 200 && Color.green(covered) > 200 && Color.blue(covered) > 200);
	}

	private static int centre(Bitmap shot, View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// Screen coordinates index the bitmap directly, so this holds only for a shot of the whole
		// screen at full scale.
		return shot.getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
	}
}
