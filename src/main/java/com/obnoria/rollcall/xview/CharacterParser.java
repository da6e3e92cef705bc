/*
 * Converts a string to lowercase pinyin without tone marks, one character at a time, through
 * pinyin4j. One format object is shared by every call.
 */
package com.obnoria.rollcall.xview;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Spells Chinese text in pinyin, without tones; other characters are kept as they are.
 */
public class CharacterParser {
	/**
	 * Built eagerly, so the format is fully set up before any caller can get the instance.
	 */
	private static CharacterParser instance = new CharacterParser();
	private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	private CharacterParser() {
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static CharacterParser getInstance() {
		return instance;
	}

	public String getSelling(String chs) {
		StringBuilder buffer = new StringBuilder();
		for (char c : chs.toCharArray()) {
			String[] spellings = null;
			try {
				spellings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			if (spellings != null && spellings.length > 0) {
				// A character with more than one reading takes its first, so the result always has
				// one spelling per character.
				buffer.append(spellings[0]);
			} else {
				// For characters that are not Chinese, pinyin4j gives null, so they are copied
				// unchanged; for example, "A1" stays "A1".
				buffer.append(c);
			}
		}
		return buffer.toString();
	}
}
