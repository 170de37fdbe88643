package com.xiaomi.gamecenter.sdk.support;

import android.util.Log;

import com.xiaomi.gamecenter.sdk.utils.Base64Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class RsaDecryptor {
    public static ByteBuffer decryptFile(File srcFile, File dstFile) throws Throwable {

        Cipher cipher = createCipher("" +
                "" +
                "" +
                "" +
                "" +
                "" +
                "");

        InputStream in = new FileInputStream(srcFile);
        OutputStream fos;
        if (dstFile != null) {
            try {
                fos = new FileOutputStream(dstFile);
            } catch (Throwable t) {
                in.close();
                throw t;
            }
        } else {
            fos = new ByteArrayOutputStream();
        }
        int readLen;
        byte[] inputBytes = new byte[256];
        try {
            while ((readLen = in.read(inputBytes)) != -1) {
                byte[] decrypted = cipher.doFinal(inputBytes, 0, readLen);
                fos.write(decrypted, 0, decrypted.length);
            }
        } catch (Throwable t) {
            in.close();
            fos.close();
            if (dstFile != null) {
                dstFile.delete();
            }
            throw t;
        }
        in.close();
        fos.flush();
        fos.close();
        if (fos instanceof ByteArrayOutputStream) {
            byte[] data = ((ByteArrayOutputStream) fos).toByteArray();
            return ByteBuffer.wrap(data);
        }
        Log.d("RobustCallBack", "decrypted file size " + dstFile.length());
        return null;
    }


    private static Cipher createCipher(String keyString) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException {
        byte[] publicKeyBytes = Base64Util.decode(keyString);
        X509EncodedKeySpec x509EncodeKeySpec = new X509EncodedKeySpec(publicKeyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(x509EncodeKeySpec);
        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
        rsaCipher.init(Cipher.DECRYPT_MODE, publicKey);
        return rsaCipher;

    }
}
