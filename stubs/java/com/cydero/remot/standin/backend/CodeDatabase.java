/*
 * Stand-in for the code database behind the app's own backend server (categories, brands, models
 * and their IR codes). Reads the small plain file codes.txt from the class path and builds every
 * code as a NEC frame; models that users upload join it. Used by BackendServer only.
 */
package com.cydero.remot.standin.backend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

class CodeDatabase {

	/** Carrier frequency of every code, in Hz; the pulse lengths are counted in its cycles. */
	static final int FREQUENCY = 38461;

	static class Model {
		String id;
		String category;
		String brand;
		String model;
		int repeatCount = 1;
		int version = 1;
		/** Function name to IR code, in the order the remote shows them. */
		final LinkedHashMap<String, String> codes = new LinkedHashMap<String, String>();
		/** Model names users associated with this model. */
		final List<String> aliases = new ArrayList<String>();
		/** Remotes added from this model. */
		int added;
	}

	final LinkedHashMap<String, Model> models = new LinkedHashMap<String, Model>();

	static CodeDatabase load() {
		CodeDatabase db = new CodeDatabase();
		InputStream in = CodeDatabase.class.getResourceAsStream("codes.txt");
		if (in == null) {
			throw new IllegalStateException("codes.txt is not on the class path");
		}
		try {
			db.read(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
			in.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return db;
	}

	private void read(BufferedReader reader) throws IOException {
		Map<String, LinkedHashMap<String, Integer>> sets = new HashMap<String, LinkedHashMap<String, Integer>>();
		LinkedHashMap<String, Integer> currentSet = null;
		boolean inModels = false;
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[set ")) {
				currentSet = new LinkedHashMap<String, Integer>();
				sets.put(line.substring(5, line.length() - 1).trim(), currentSet);
				inModels = false;
			} else if (line.equals("[models]")) {
				inModels = true;
			} else if (inModels) {
				String[] f = line.split(";");
				Model m = new Model();
				m.id = f[0].trim();
				m.category = f[1].trim();
				m.brand = f[2].trim();
				m.model = f[3].trim();
				int address = Integer.decode(f[4].trim());
				m.repeatCount = Integer.parseInt(f[5].trim());
				for (Map.Entry<String, Integer> fct : sets.get(f[6].trim()).entrySet()) {
					m.codes.put(fct.getKey(), necCode(address, fct.getValue(), m.repeatCount));
				}
				models.put(m.id, m);
			} else if (currentSet != null) {
				int eq = line.lastIndexOf('=');
				currentSet.put(line.substring(0, eq).trim(), Integer.decode(line.substring(eq + 1).trim()));
			}
		}
	}

	/**
	 * A NEC frame (address, inverted address, command, inverted command, low bit first) and
	 * repeatCount - 1 repeat frames, as "frequency,mark,space,...," (ending with "," as the app's
	 * codes do).
	 */
	static String necCode(int address, int command, int repeatCount) {
		StringBuilder sb = new StringBuilder();
		sb.append(FREQUENCY).append(",342,171");
		int frame = 342 + 171 + 21;
		int[] bytes = { address & 0xff, ~address & 0xff, command & 0xff, ~command & 0xff };
		for (int b : bytes) {
			for (int bit = 0; bit < 8; bit++) {
				int space = ((b >> bit) & 1) == 1 ? 64 : 21;
				sb.append(",21,").append(space);
				frame += 21 + space;
			}
		}
		// a frame lasts 108 ms, i.e. 4154 cycles
		sb.append(",21,").append(4154 - frame);
		for (int i = 1; i < repeatCount; i++) {
			sb.append(",342,86,21,3705");
		}
		return sb.append(',').toString();
	}

	/** Category to its brands, both sorted. */
	synchronized TreeMap<String, TreeSet<String>> brandsByCategory() {
		TreeMap<String, TreeSet<String>> result = new TreeMap<String, TreeSet<String>>();
		for (Model m : models.values()) {
			if (!result.containsKey(m.category)) {
				result.put(m.category, new TreeSet<String>(String.CASE_INSENSITIVE_ORDER));
			}
			result.get(m.category).add(m.brand);
		}
		return result;
	}

	/** The brand's models of the category (any category when it is blank), most added first. */
	synchronized List<Model> modelsOf(String brand, String category) {
		List<Model> result = new ArrayList<Model>();
		for (Model m : models.values()) {
			if (m.brand.equalsIgnoreCase(brand.trim()) && (blank(category) || m.category.equalsIgnoreCase(category.trim()))) {
				result.add(m);
			}
		}
		sortByAdded(result);
		return result;
	}

	/**
	 * The brand's models whose name or associated names hold the query, ignoring case, spaces and
	 * dashes; the match percentage is the share of the name that the query covers.
	 */
	synchronized List<Model> search(String brand, String category, String query, Map<String, Integer> percentages) {
		String q = normalize(query);
		List<Model> result = new ArrayList<Model>();
		for (Model m : modelsOf(brand, category)) {
			int best = 0;
			List<String> names = new ArrayList<String>(m.aliases);
			names.add(0, m.model);
			for (String name : names) {
				String n = normalize(name);
				if (q.length() > 0 && n.contains(q)) {
					best = Math.max(best, 100 * q.length() / n.length());
				}
			}
			if (best > 0) {
				percentages.put(m.id, best);
				result.add(m);
			}
		}
		return result;
	}

	/** The other models of the same brand and category. */
	synchronized List<Model> related(Model model) {
		List<Model> result = new ArrayList<Model>();
		for (Model m : modelsOf(model.brand, model.category)) {
			if (m != model) {
				result.add(m);
			}
		}
		return result;
	}

	synchronized Model get(String id) {
		return id == null ? null : models.get(id.trim());
	}

	synchronized void add(Model m) {
		models.put(m.id, m);
	}

	private static void sortByAdded(List<Model> list) {
		java.util.Collections.sort(list, new java.util.Comparator<Model>() {
			public int compare(Model a, Model b) {
				return b.added - a.added;
			}
		});
	}

	static String normalize(String s) {
		return s == null ? "" : s.toLowerCase(Locale.US).replaceAll("[\\s\\-_./]", "");
	}

	static boolean blank(String s) {
		return s == null || s.trim().length() == 0;
	}
}
