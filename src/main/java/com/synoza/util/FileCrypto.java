/*
 * Encrypts or decrypts one file with AES in CTR mode. The whole input is read into memory,
 * transformed in one doFinal call, and written over the output file. CTR without padding keeps the
 * output the same length as the input.
 */
package com.synoza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class FileCrypto {
	public static void cryptFile(int cryptMode, String key, File inFile,
								 File outFile, byte[] iv) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		// key.getBytes() uses the default charset, and the result must be 16, 24 or 32 bytes long,
		// or init throws InvalidKeyException; iv must be 16 bytes.
		SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");

		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(cryptMode, skeySpec, new IvParameterSpec(iv));

		byte[] inputBytes = new byte[(int) inFile.length()];
		try (FileInputStream inputStream = new FileInputStream(inFile)) {
			inputStream.read(inputBytes);
		}

		byte[] outputBytes = cipher.doFinal(inputBytes);

		try (FileOutputStream outputStream = new FileOutputStream(outFile)) {
			outputStream.write(outputBytes);
		}
	}
}
