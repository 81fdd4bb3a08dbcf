package com.calvodex.pki;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcessUtil {

	/**
	 * Runs the command, split into words at spaces outside double quotes (the quotes are dropped).
	 */
	public static HashMap execProcess(String command) {
		List<String> words = new ArrayList<String>();
		Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(command); //NO I18N
		while (m.find()) {
			words.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		return execProcess(new ProcessBuilder(words));
	}

	/**
	 * Runs the process to its end: "result" its standard output, "errMsg" its standard error, or the
	 * exception's message when it can't run ("" when none).
	 */
	public static HashMap execProcess(ProcessBuilder builder) {
		HashMap map = new HashMap();
		try {
			Process process = builder.start();
			CompletableFuture<String> err = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
			map.put("result", read(process.getInputStream())); //NO I18N
			map.put("errMsg", err.get()); //NO I18N
			process.waitFor();
		} catch (Exception ex) {
			map.put("errMsg", ex.getMessage() != null ? ex.getMessage() : ex.toString()); //NO I18N
		}
		return map;
	}

	private static String read(InputStream in) {
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			return ""; //NO I18N
		}
	}
}
