package unnamed;

/**
 * Provides a simple means of encoding/decoding textual data 
 */
public class SubstitutionCipher {

	private final char[] plainAlphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVW& ".toCharArray();
	private final char[] cipherAlphabet = "DPWqOhbdlgIuRKoCALmkQUs iFVNrSvcpT&MJewynfazGxtjHEB".toCharArray();

	/**
	* Constructor
	*/
	public SubstitutionCipher() {
	}

	/**
	* Obscures the specified plain text String using the substitution algorithm
	*
	* @param s Plain text String
	* @return Encoded cipher text String
	*/	
	public String encode(String s) {

		StringBuffer sB = new StringBuffer();

		char[] charArray = s.toCharArray();

		for (int i=0; i<charArray.length; i++)	{

			boolean conversion = false; //Found character in alphabet

			for (int j=0; j<plainAlphabet.length; j++) {

				if (plainAlphabet[j] == charArray[i])	{

					sB.append(cipherAlphabet[j]);

					conversion = true; break;
				}
			}
			if (!conversion) sB.append(charArray[i]); //Don't encode
		}
		return sB.toString();
	}

	/**
	* Decodes the specified cipher text String using the substitution algorithm
	*
	* @param s Cipher text String
	* @return Decoded plain text String
	*/	
	public String decode(String s) {

		StringBuffer sB = new StringBuffer();

		char[] charArray = s.toCharArray();

		for (int i=0; i<charArray.length; i++)	{

			boolean conversion = false; //Found character in alphabet

			for (int j=0; j<cipherAlphabet.length; j++) {

				if (cipherAlphabet[j] == charArray[i])	{

					sB.append(plainAlphabet[j]);

					conversion = true; break;
				}
			}
			if (!conversion) sB.append(charArray[i]); //Don't decode
		}
		return sB.toString();
	}
}
