package de.drarotia;

import java.io.InputStream;

public final class WordDictionary {
	private GameConfig game;
	private String		wordList = null;
	private String		currentLetter = "";
	private char[]		letters = null;
	/**
	 * Indexed by alphabet position, 'a' = 0 to 'z' = 25.
	 */
	private int[]		letterScores = {1, 3, 4, 1, 1, 4, 2, 2, 1, 6, 4, 2, 3, 1, 2, 4, 10, 1, 1, 1, 1, 6, 3, 8, 10, 3};
	
	public WordDictionary(GameConfig _game) {
		game = _game;
		
		// Each letter occurs as often as it should be drawn. A letter listed n times is picked n
		// times as often as one listed once.
		letters = "aaaaabbccddddeeeeeeeeeeeeeeeffggghhhhiiiiiijkklllmmmmnnnnnnnnnooopqrrrrrrsssssssttttttuuuuuuvwxyz".toCharArray();
	}
	
	/**
	 * Lese eine neue Wortliste aus einer Ressourcen-Datei ein.
	 * 
	 * @param letter			Der Buchstabe, dessen Wortliste geladen werden soll
	 * @return boolean			True wenn die Daten geladen werden konnten
	 */
	public final boolean loadDictionary(final String letter) {
		System.out.println(this + ".load(" + letter + ")");
		
		// Prüfen ob Buchstabe schon vorliegt:
		if (currentLetter.equals(letter) && wordList != null) {
			System.out.println("same letter!");
			return true;
		}

		currentLetter = letter;
		
		StringBuffer mWordsBuf = new StringBuffer();
		
		try {
			InputStream is = getClass().getResourceAsStream("/dict/" + currentLetter + ".txt");
			if (is != null) {
				int nextByte;
				while ( (nextByte = is.read()) != -1) {
					// Each byte becomes one char, so the files must use a single-byte encoding.
					mWordsBuf.append((char)nextByte);
				}
	
				is.close();
				is = null;
			}
			
			// The commas around the whole list put one before the first word and one after the
			// last. isWord then finds every word as ",word,".
			mWordsBuf.insert(0, ','); // für diesen Buchstaben
			mWordsBuf.append(','); // für diesen Buchstaben
			wordList = mWordsBuf.toString();
			
			return true;
		}
		catch (Exception ex) {
			System.out.println(ex.toString());
			wordList = null;
			return false;
		}
	}

	/**
	 * Reset the wordlist cache
	 * 
	 * @return boolean	immer true
	 */
	public final boolean clear() {
		// Liste leeren:
		wordList = null;
		currentLetter = "";
		
		return true;
	}

	public final String	randomWord()  {
		// Random letter:
		String letter = ""+letters[game.randomInt(letters.length)];

		// Buffer:
		StringBuffer mWordsBuf = new StringBuffer();
		
		try {
			InputStream is = getClass().getResourceAsStream("/dict/" + letter + ".txt");
			if (is != null) {
				int nextByte;
				while ( (nextByte = is.read()) != -1) {
					mWordsBuf.append((char)nextByte);
				}
	
				is.close();
				is = null;
			}
			
		}
		catch (Exception ex) {
			System.out.println(ex.toString());
			// This also clears the cached list, so the next loadDictionary reads its file again.
			wordList = null;
			return "";
		}

		// Random word from the list read (not kept: wordList stays the list of currentLetter):
		final String[] wordArr = BitmapFont.splitToArray(",", mWordsBuf.toString());
		return wordArr[game.randomInt(wordArr.length)];
	}
	
	public final String	randomLetter() {
		return ""+letters[game.randomInt(letters.length)];
	}
	
	public final int letterScore(final String letter) {
		final String letters = "abcdefghijklmnopqrstuvwxyz";
		int index = letters.indexOf(letter);
		// 'a' (index 0) and anything else not found fall through to 1. That matches the table
		// entry for 'a'.
		if (index > 0 && index < letterScores.length) {
			return letterScores[index];
		}
		
		return 1;
	}

	public final boolean isWord(final String word) {
		System.out.println("isWord(" + word + ")");
		
		// Prüfen:
		int index = wordList.indexOf("," + word + ",");
		if (index != -1) return true;
		
		// Wort nicht in der Liste:
		return false;
	}
}
