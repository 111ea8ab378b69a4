package unnamed;

public final class Note {
	//Byte
	public byte flag; // flag
	
	//Short
	public short id; // id
	
	//String
	public String title; // title
	public String text; // text
	
	/**
	 * Plain holder; flag is set explicitly to 0.
	 */
	public Note() {
		this.flag = 0;
	}
}
