package com.vs.ezlicrun;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

/**
 * Keyed, reversible text encoding. The output is Base64 (it holds no ':'):
 * a tag over the text, then the text masked with a stream derived from the
 * seed, the key and that tag. Text that was not made by <code>encode</code>
 * with the same seed and key decodes to a string that matches no text.
 */
public class Crypt {
	
	private static final int TAG_LENGTH = 8;
	private static final String UNDECODABLE = "\uFFFD";
	
	public static String encode(String seed, String text, String key) {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		byte[] tag = Arrays.copyOf(digest(seed, key, -1, data), TAG_LENGTH);
		byte[] coded = Arrays.copyOf(tag, TAG_LENGTH + data.length);
		mask(seed, key, tag, data);
		System.arraycopy(data, 0, coded, TAG_LENGTH, data.length);
		return Base64.getEncoder().encodeToString(coded);
	}
	
	public static String decode(String seed, String text, String key) {
		try {
			byte[] coded = Base64.getDecoder().decode(text);
			if(coded.length >= TAG_LENGTH){
				byte[] tag = Arrays.copyOf(coded, TAG_LENGTH);
				byte[] data = Arrays.copyOfRange(coded, TAG_LENGTH, coded.length);
				mask(seed, key, tag, data);
				if(MessageDigest.isEqual(tag,
					Arrays.copyOf(digest(seed, key, -1, data), TAG_LENGTH))){
					return new String(data, StandardCharsets.UTF_8);
				}
			}
		} catch(RuntimeException e){
			//null or not Base64: handled below
		}
		return UNDECODABLE;
	}
	
	//XORs data in place with the stream that the tag selects
	private static void mask(String seed, String key, byte[] tag, byte[] data) {
		byte[] block = null;
		for(int i = 0;i < data.length;i++){
			if(i % 32 == 0){
				block = digest(seed, key, i / 32, tag);
			}
			data[i] ^= block[i % 32];
		}
	}
	
	private static byte[] digest(String seed, String key, int block, byte[] bytes) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update((seed + "\0" + key + "\0" + block + "\0")
				.getBytes(StandardCharsets.UTF_8));
			return md.digest(bytes);
		} catch(NoSuchAlgorithmException e){
			throw new IllegalStateException(e);
		}
	}
}
