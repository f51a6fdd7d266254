/*
 * Keeps a text preference's value encrypted. On OK, a non-empty entry is stored as "tehepero"
 * followed by URL-safe Base64 of DESede ciphertext. When the dialog opens, a value with that
 * prefix is decrypted back into the edit field, and a value without it is shown as it is. desCrypt
 * is static and does both directions with one derived key, so it can be called without a
 * preference instance.
 */
package org.branelor.yunasoft.keion.mio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class PasswordPreference extends EditTextPreference {
    private static final String TAG = PasswordPreference.class.getSimpleName();

	public PasswordPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public PasswordPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PasswordPreference(Context context) {
        super(context);
    }

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		String storedData = getText();
		String shownData = null;

		// 保存値が "tehepero" で始まる場合は暗号化済みとして復号して表示する
		if (storedData != null && storedData.length() > 8
				&& storedData.substring(0, 8).equals("tehepero")) {
			// Strips the 8-character marker before decoding. A value that is exactly "tehepero"
			// fails the length test and is shown unchanged.
			shownData = desCrypt(storedData.substring(8), false);
		} else {
			shownData = storedData;
		}
		getEditText().setText(shownData);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancel and any other button leave the stored value untouched.
		if (which != DialogInterface.BUTTON_POSITIVE) {
			return;
		}
		String inputData = getEditText().getText().toString();
		// An empty entry is saved as the empty string without the marker, so clearing the field
		// clears the setting.
		if (inputData != null && inputData.length() > 0) {
			// 暗号化した値に "tehepero" を付けて保存する
			inputData = "tehepero" + desCrypt(inputData, true);
		}
		setText(inputData);

    }

	/**
	 * With isEncrypt true, encrypts text and returns unwrapped URL-safe Base64. Otherwise it
	 * decodes such Base64 and decrypts it. The key is the SHA-256 digest of a constant string, and
	 * DESedeKeySpec takes the first 24 of its 32 bytes, so both directions always derive the same
	 * key.
	 */
	public static String desCrypt(String text, boolean isEncrypt) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		byte[] key;
		key = md.digest("てへぺろ(・ω<)".getBytes());

		SecretKeyFactory keyFactory = null;
		try {
			keyFactory = SecretKeyFactory.getInstance("DESede");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		DESedeKeySpec des3KeySpec = null;
		try {
			des3KeySpec = new DESedeKeySpec(key);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		SecretKey des3Key = null;
		try {
			des3Key = keyFactory.generateSecret(des3KeySpec);
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance("DESede");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
		try {
			if (isEncrypt) {
				cipher.init(Cipher.ENCRYPT_MODE, des3Key);
			} else {
				cipher.init(Cipher.DECRYPT_MODE, des3Key);
			}
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}

		if (isEncrypt) {
			byte[] encrypted = null;
			try {
				// Plaintext bytes use the platform default charset, and decryption builds its
				// String with the same charset, so a round trip on one platform returns the
				// original text.
				encrypted = cipher.doFinal(text.getBytes());
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			}
			// URL_SAFE with NO_WRAP yields a single line without '+' or '/'. The decode branch has
			// to use the same flags to read it back.
			return Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP);
		} else {
			byte[] encrypted = Base64.decode(text, Base64.URL_SAFE | Base64.NO_WRAP);
			// If decryption throws, for example on a value this method did not produce, the empty
			// string is returned and the edit field shows nothing.
			String decrypted = "";
			try {
				decrypted = new String(cipher.doFinal(encrypted));
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			}
			return decrypted;
		}

	}
}
