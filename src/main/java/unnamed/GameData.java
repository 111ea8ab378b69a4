/*
 * Loads game definitions and assets from bundled binary resources into static tables, then serves
 * lookups by id. Each loader opens a resource, reads a count-prefixed sequence of records, and
 * stores them in Hashtables keyed by the decimal string of the id. loadGameData fills the skill,
 * equip, goods and task data. loadPhase runs in stages: LOAD_BASE reads the twelve slot
 * descriptors that LOAD_CONFIG's buildSlotIndex and later readValues depend on, so it must run
 * first. Sprites are cached by getSprite according to a level, save-slot metadata is written and
 * read as one fixed three-slot record, and help or about text is wrapped into pages.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import base.GameLoop;

public final class GameData {

	public static int loadedCount = 1;
	
	/**
	 * Stage numbers passed to loadPhase.
	 */
	public final static int LOAD_BASE = 0;
	public final static int LOAD_CONFIG = 1;
	public final static int LOAD_HELP = 2;
	public static boolean loaded=false;
	/**
	 * Paging state shared by loadHelp and loadAbout: allPage holds wrapped lines, page_height is
	 * lines per page, totalPage is the zero-based index of the last page, and page is reset to 0
	 * on each load.
	 */
	public static int page;
	public static int totalPage;
	public static int page_height;
	public static String[] allPage;

	/**
	 * Four parallel arrays of 12 entries indexed by slot number, filled by LOAD_BASE. slotActive
	 * above 0 marks a slot in use, slotType chooses the width readValues reads, slotStorage
	 * decides which kind index the slot joins, and slotRoundEnd above 0 makes readValues skip it
	 * for type 1.
	 */
	private static byte[] slotActive;
	private static byte[] slotType;
	private static byte[] slotStorage;
	private static byte[] slotRoundEnd;

	public static Info[] mapInfo;

	public static String[] hintTexts;

	/**
	 * All tables below are keyed by id+"" strings, so a lookup must build the key the same way.
	 */
	private static Hashtable uiBlocks = new Hashtable();
	public static Hashtable sprites = new Hashtable();
	public static Hashtable enemies = new Hashtable();

	private static Hashtable skillMap = new Hashtable();
	private static Hashtable goodsMap = new Hashtable();
	private static Hashtable stateMap = new Hashtable();
	private static Hashtable equipMap = new Hashtable();

	public static Hashtable equipImages = new Hashtable();
	public static Hashtable goodsImages = new Hashtable();
	public static Hashtable skillImages = new Hashtable();
	/**
	 * Holds only scenes whose sceneType is 0 or 3, while skillMap receives every scene.
	 */
	public static Vector skillList = new Vector();

	public static Image imgTime1,imgTime2,imgTime3,imgTime4,missImage,critImage,numberImage1,numberImage3,numberImage2,batterImage,imgGold,numberImage4,imgMonth,imgLevel,
	imgCost,imgMpCost,imgMp,introBackImage,introZhuImage,introBesaidImage,menuBackground,menuLogo;

	public static Animation auraSprite, promptSprite, cursorSprite, hudAnimation;
	public static Animation[] pageSprites, arrowSprites, hitSprites;
	public static int currentIndex = 0;

	/**
	 * Reads /skill/game.bin: a short count of image entries, each a short type id, an int byte
	 * length and the image bytes, followed by a short count of Scene records that the Scene
	 * constructor reads from the same stream, so its reads must match the file layout. The equip,
	 * goods and task loaders are then chained.
	 */
	public static final void loadGameData() {
		StringBuffer file = new StringBuffer();
		file.append("/"+ "skill" + "/");
		file.append("game.bin");
		DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(file.toString()));
		try {
			int length=in.readShort();
			int flength;
			byte[]tmpD;
			for (int i=0; i<length; i++) {
				short typeId=in.readShort();
				flength=in.readInt();
				// A length of 0 stores no image, and only the header is consumed, so the next
				// entry starts right after it.
				if(flength>0){
					tmpD = new byte[flength];
					in.readFully(tmpD, 0, flength);
					skillImages.put(typeId+"",Image.createImage(tmpD, 0, tmpD.length));
				}
			}
			// Cleared first so a repeated load does not add scenes twice; skillMap entries are
			// simply replaced by key.
			skillList.removeAllElements();
			length=in.readShort();
			Scene tmpX;
			for (int i=0; i<length; i++) {
				tmpX = new Scene(in);
				if(tmpX.sceneType == 0 || tmpX.sceneType == 3) {
					skillList.addElement(tmpX);
				}
				skillMap.put(tmpX.id+"", tmpX);
			}
			// close is inside the try, so a read error skips it and goes straight to the stack
			// trace.
			in.close();
		}catch (IOException e) {
			e.printStackTrace();
		}
		loadEquipDefs();
		loadGoodsDefs();
		loadTasks();
	}
	//BASE数据
	public static final void loadPhase(int index) {
		switch(index){
		case LOAD_BASE:{
			// /base.bin holds a byte count of leading records (byte, UTF string, int) that are
			// read and discarded, then exactly 12 slot records, then 9 byte pairs that are also
			// discarded. Every skipped field must still be read to keep the stream aligned.
			DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/base.bin"));
			try {
				// The count is a signed byte, so a stored value above 127 reads as negative and
				// the loop runs zero times.
				byte len=in.readByte();
				for(int i=0;i<len;i++){
					in.readByte();
					Util.readUtf8String(in);
					in.readInt();
				}
				slotActive=new byte[12];slotType=new byte[12];slotStorage=new byte[12];slotRoundEnd = new byte[12];
				for(int i=0;i<12;i++){
					slotActive[i]=in.readByte();
					Util.readUtf8String(in);
					in.readByte();
					slotType[i]= in.readByte();
					slotStorage[i]=in.readByte();
					slotRoundEnd[i]=in.readByte();
				}
				for(int i=0;i<9;i++){
					in.readByte();in.readByte();
				}
				in.close();
			} catch (IOException e) {e.printStackTrace();}

			imgTime1 = Util.loadImage("/other/n1");
			imgTime2 = Util.loadImage("/other/n2");
			imgTime3 = Util.loadImage("/other/n3");
			imgTime4 = Util.loadImage("/other/n4");
			numberImage1 = Util.loadImage("/other/num1");
			numberImage3 = Util.loadImage("/other/num3");
			numberImage2 = Util.loadImage("/other/num2");
			imgGold = Util.loadImage("/other/numbig");
			numberImage4 = Util.loadImage("/other/num4");
			imgMonth = Util.loadImage("/other/numm");
			imgLevel = Util.loadImage("/other/numlv");
			imgCost = Util.loadImage("/other/numj");
			imgMpCost = Util.loadImage("/other/sport");
			imgMp = Util.loadImage("/other/num5");
			missImage = Util.loadImage("/other/miss");
			critImage = Util.loadImage("/other/crit");
			batterImage = Util.loadImage("/other/batter");
			// These are fetched at IN_ROOM level, so each is a new uncached Animation unless its
			// id is already in sprites. Only auraSprite and pageSprites[0] are started with
			// play(-1) here.
			auraSprite=GameData.getSprite((short)388,GameData.IN_ROOM);auraSprite.play(-1);
			promptSprite=GameData.getSprite((short)20,GameData.IN_ROOM);
			cursorSprite=GameData.getSprite((short)21,GameData.IN_ROOM);
			hudAnimation=GameData.getSprite((short)1,GameData.IN_ROOM);
			pageSprites=new Animation[2];
			pageSprites[0]=GameData.getSprite((short)386,GameData.IN_ROOM);
			pageSprites[1]=GameData.getSprite((short)385,GameData.IN_ROOM);
			pageSprites[0].play(-1);
			arrowSprites=new Animation[4];
			for (int x = 0; x < arrowSprites.length; x++) {
				// The four arrow sprites use consecutive ids 224 through 227.
				arrowSprites[x] = GameData.getSprite((short) (224 + x),GameData.IN_ROOM);
			}
		}break;
		case LOAD_CONFIG:
			// Depends on LOAD_BASE having filled slotActive and slotStorage; the three calls build
			// allActiveSlots, activeSlotsKindOne and activeSlotsKindTwo in that order.
			initUi();
			buildSlotIndex(0);
			buildSlotIndex(1);
			buildSlotIndex(2);

			loadMaps();
			loadWords();
			loadStates();
			break;
		case LOAD_HELP:
			loadHints();
			break;
		}
	}
	/**
	 * These images are dropped again by releaseIntro.
	 */
	public static final void loadIntroImages() {
		introBackImage = Util.loadImage("/intro/back");
		introZhuImage = Util.loadImage("/intro/zhu");
		introBesaidImage = Util.loadImage("/intro/besaid");
	}
	public static String[] words;
	private static final void loadWords() {
		DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/word.bin"));
		try {
			// The count is a signed byte, so this table and hintTexts hold at most 127 strings.
			int len=in.readByte();
			words=new String[len];
			for(int i=0;i<len;i++){
				words[i]=Util.readUtf8String(in);
			}
			in.close();
		}catch (IOException e) {e.printStackTrace();}
	}
	private static final void loadHints() {
		DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/hs.bin"));
		try {
			int len=in.readByte();
			hintTexts=new String[len];
			for(int i=0;i<len;i++){
				hintTexts[i]=Util.readUtf8String(in);
			}
			in.close();
		}catch (IOException e) {e.printStackTrace();}
	}
	/**
	 * Each holds slot numbers in ascending order, rebuilt by buildSlotIndex.
	 */
	public static byte[] allActiveSlots;
	public static byte[] activeSlotsKindOne;
	public static byte[] activeSlotsKindTwo;

	// 0: all active slots, 1: active slots with storage 0 or 1, otherwise: active slots with storage 0 or 2
	private static final void buildSlotIndex(int type) {
		// Two passes over the 12 slots: the first counts matches to size the array exactly, the
		// second fills it using the same test, so both tests must stay identical. Example: active
		// slots 0, 3 and 5 with storage 0, 1 and 2 give all {0,3,5}, kind one {0,3} and kind two
		// {0,5}.
		byte pcnt=0;
		for (int i = 0; i < 12; i++) {
			if(type==0){
				if(slotActive[i]>0){
					pcnt++;
				}
			}else if(type==1){
				if(slotActive[i]>0){
					if(slotStorage[i]==0
							|| slotStorage[i]==1){
						pcnt++;
					}
				}
			}else{
				if(slotActive[i]>0){
					if(slotStorage[i]==0||slotStorage[i]==2){pcnt++;}
				}
			}
		}
		if(type==0){
			allActiveSlots=new byte[pcnt];int index=0;
			for (int i = 0; i < 12; i++) {
				if(slotActive[i]>0){allActiveSlots[index]=(byte)i;index++;}
			}
		}else if(type==1){
			activeSlotsKindOne=new byte[pcnt];int index=0;
			for (int i = 0; i < 12; i++) {
				if(slotActive[i]>0){
					if(slotStorage[i]==0||slotStorage[i]==1){
						activeSlotsKindOne[index]=(byte)i;index++;
					}
				}
			}
		}else{
			activeSlotsKindTwo=new byte[pcnt];int index=0;
			for (int i = 0; i < 12; i++) {
				if(slotActive[i]>0){
					if(slotStorage[i]==0||slotStorage[i]==2){
						activeSlotsKindTwo[index]=(byte)i;index++;
					}
				}
			}
		}
	}
	/**
	 * Linear scan returning the first index holding target, or -1 when absent or when the array is
	 * empty.
	 */
	public static final int indexOfByte(byte[] array,byte target){
		int index=-1;
		int len=array.length;
		for (int i = 0; i < len; i++) {
			if(array[i]==target){index=i;break;}
		}
		return index;
	}
	
	/**
	 * /map/index.bin holds a short count, then per map a short id, a UTF title and one discarded
	 * byte. mapInfo follows file order, not id order.
	 */
	private static final void loadMaps() {
		StringBuffer file = new StringBuffer();
		file.append("/" + "map" + "/");
		file.append("index.bin");
		DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(file.toString()));
		try {
			int len=in.readShort();
			mapInfo=new Info[len];
			for(int i=0;i<len;i++){
				mapInfo[i]=new Info();
				mapInfo[i].id=in.readShort();
				mapInfo[i].title= Util.readUtf8String(in);
				in.readByte();
			}
			in.close();
		}catch (IOException e) {e.printStackTrace();}
	}
	
	/**
	 * Same image block layout as the skill file, followed by ItemData records. equipIds keeps the
	 * file order of type ids for iteration, while equipMap serves lookups by id.
	 */
	private static final void loadEquipDefs() {
		StringBuffer file = new StringBuffer();
		file.append("/"+"equip"+"/");
		file.append("game.bin");
		DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(file.toString()));
		try {
			int length=in.readShort();
			int flength;
			byte[]tmpD;
			for (int i=0; i<length; i++) {
				short typeId=in.readShort();
				flength=in.readInt();
				if(flength>0){
					tmpD = new byte[flength];
					in.readFully(tmpD, 0, flength);
					equipImages.put(typeId+"",Image.createImage(tmpD, 0, tmpD.length));
				}
			}
			length=in.readShort();
			equipIds=new short[length];
			ItemData tmp;
			for (int i=0; i<length; i++) {
				tmp=new ItemData(in);
				equipMap.put(tmp.typeId+"", tmp);
				equipIds[i]=tmp.typeId;
			}
			in.close();
		}catch (IOException e) {e.printStackTrace();}
	}

	public static short[] equipIds;

	/**
	 * Same layout as the equip file, with Entity records; goodsIds keeps file order and goodsMap
	 * serves lookups.
	 */
	private static final void loadGoodsDefs() {
		StringBuffer file = new StringBuffer();
		file.append("/"+"goods"+"/");
		file.append("game.bin");
		DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(file.toString()));
		try {
			int length=in.readShort();
			int flength;
			byte[]tmpD;
			for (int i=0; i<length; i++) {
				short typeId=in.readShort();
				flength=in.readInt();
				if(flength>0){
					tmpD = new byte[flength];
					in.readFully(tmpD, 0, flength);
					goodsImages.put(typeId+"",Image.createImage(tmpD, 0, tmpD.length));
				}
			}
			length=in.readShort();
			goodsIds=new short[length];
			Entity tmp;
			for (int i=0; i<length; i++) {
				tmp = new Entity(in);
				goodsMap.put(tmp.id+"", tmp);
				goodsIds[i]=tmp.id;
			}
			in.close();
		}catch (IOException e) {e.printStackTrace();}
	}
	public static short[] goodsIds;
	
	/**
	 * Expects an id loaded by loadGoodsDefs: for any other id get returns null and reading name
	 * throws NullPointerException.
	 */
	public static final String goodsName(short typeId) {
		Entity tmp = (Entity) goodsMap.get(typeId+"");
		return tmp.name;
	}

	/** 剧情/任务 列表 */
	public static Note[] tasks;
	public static Vector queueOne = new Vector();
	public static Vector queueTwo = new Vector();

	/**
	 * /task/game.bin holds a short count, then per task a short id, a UTF title and a UTF text.
	 * The flag is not read from the file.
	 */
	public static final void loadTasks() {
		StringBuffer file = new StringBuffer();
		file.append("/"+"task"+"/");
		file.append("game.bin");
		DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(file.toString()));
		try {
			int length=in.readShort();
			// With a count of 0 tasks stays null. findTask, countTasksWithState and resetTasks all
			// dereference it.
			if(length>0){
				tasks=new Note[length];
				Note tmp;
				for(int i=0;i<length;i++){
					tmp=new Note();
					tmp.id=in.readShort();
					tmp.title = Util.readUtf8String(in);
					tmp.text = Util.readUtf8String(in);
					tasks[i]=tmp;
				}
			}
			in.close();
		}catch (IOException e) {e.printStackTrace();}
	}

	/**
	 * Linear search returning the first task with the id, or null.
	 */
	public static final Note findTask(short id) {
		for(int i=0;i<tasks.length;i++){
			if(tasks[i].id == id) return tasks[i];
		}
		return null;
	}

	/**
	 * Counts tasks whose flag equals the given value; resetTasks sets every flag back to 0.
	 */
	public static final int countTasksWithState(byte flag) {
		int count=0;
		for(int i=0;i<tasks.length;i++){
			if(tasks[i].flag == flag)
				count++;
		}
		return count;
	}

	/**
	 * Unlike the other game.bin files, /state/game.bin has no image block, only a short count
	 * followed by Frame records.
	 */
	private static final void loadStates() {
		StringBuffer file = new StringBuffer();
		file.append("/"+"state"+"/");
		file.append("game.bin");
		DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(file.toString()));
		try {
			int length=in.readShort();
			Frame dis;
			for (int i=0; i<length; i++) {
				dis = new Frame(in);
				stateMap.put(dis.id+"", dis);
			}
			in.close();
		}catch (IOException e) {e.printStackTrace();}
	}

	/**
	 * /ui/game.bin has three sections: image entries, each followed by a frame table; Widget
	 * records keyed by kind; and LayoutBlock records keyed by type.
	 */
	private static final void initUi() {
		StringBuffer file = new StringBuffer();
		file.append("/"+"ui"+"/");
		file.append("game.bin");
		DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(file.toString()));
		try {
			int length=in.readShort();
			int flength;
			byte[]tmpD;
			for (int i=0; i<length; i++) {
				short typeId=in.readShort();
				flength=in.readInt();
				if(flength>0){
					tmpD = new byte[flength];
					in.readFully(tmpD, 0, flength);
					LayoutBlock.imageCache.put(new Integer(typeId),Image.createImage(tmpD, 0, tmpD.length));
					// Every stored image starts with a count of 1 in countCache under the same
					// key.
					LayoutBlock.countCache.put(new Integer(typeId), new Integer(1));
				}

				// The frame table is read for every entry, even one with no image. Each row is a
				// byte, two shorts and two unsigned bytes (0 to 255) widened into five ints.
				byte sdLen=in.readByte();
				int[][] sdIntegers=new int[sdLen][5];
				int fij;
				for(int si=0;si<sdLen;si++){
					fij=0;
					sdIntegers[si][fij]=in.readByte();fij++;
					sdIntegers[si][fij]=in.readShort();fij++;
					sdIntegers[si][fij]=in.readShort();fij++;
					sdIntegers[si][fij]=in.readUnsignedByte();fij++;
					sdIntegers[si][fij]=in.readUnsignedByte();fij++;
				}
				LayoutBlock.frameCache.put(new Integer(typeId),sdIntegers);
			}

			length=in.readShort();
			Widget tmp;
			for (int i=0; i<length; i++) {
				tmp = new Widget(in);
				widgetMap.put(tmp.kind+"", tmp);
			}

			length=in.readShort();
			LayoutBlock element;
			for (int i=0; i<length; i++) {
				element = new LayoutBlock(in);
				uiBlocks.put(element.type+"", element);
			}
			in.close();
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * For positions 0 to len-1 it takes the slot number from the index chosen by type (1 kind one,
	 * 2 kind two, anything else all active), and the slot's slotType gives the width: 0 byte, 1
	 * short, 2 int. Example: kind one {0,3} with slotType 1 and 2 reads a short then an int. With
	 * type 1 a slot whose slotRoundEnd is above 0 is skipped, nothing is read and values[i] keeps
	 * its old value. An unknown width stores -1 without reading. A len beyond the index length
	 * throws inside the try, so values stay partly filled.
	 */
	public static final void readValues(DataInputStream in,int[] values,int len,int type){
		try {
			byte tmp;
			for (int i = 0; i < len; i++) {
				if(type==1){
					tmp=activeSlotsKindOne[i];
				}else if(type==2){
					tmp=activeSlotsKindTwo[i];
				}else{
					tmp=allActiveSlots[i];
				}
				int tmpType=slotType[tmp];
				if(type==1 && slotRoundEnd[tmp]>0)continue;
				switch(tmpType){
				case 0:values[i]= in.readByte();break;
				case 1:values[i]= in.readShort();break;
				case 2:values[i]= in.readInt();break;
				default:values[i]= -1;
				}
			}
		} catch (Exception e) {e.printStackTrace();}
	}
	/**
	 * Same as readEntriesWithDefault with a speedAdjust of 0.
	 */
	public static final ObjectHandle[] readEntries(DataInputStream in,int level)throws IOException{
		return readEntriesWithDefault(in,0,level);
	}
	/**
	 * Each entry is a short animation id, byte part, byte side and byte status, where only status
	 * 1 marks the handle active. The owner comes from getSprite at the given level and is null for
	 * levels other than 0 and 1 when the id is not cached; matchHandle creates such owners later.
	 */
	public static final ObjectHandle[] readEntriesWithDefault(DataInputStream in,int aniDefault,int level)throws IOException{
		byte l=in.readByte();
		short typeId;
		byte part;
		byte side;
		byte status;
		ObjectHandle[]scenes=new ObjectHandle[l];
		for(int i=0;i<l;i++){
			typeId=in.readShort();
			part =in.readByte();
			side=in.readByte();
			status=in.readByte();
			scenes[i]=new ObjectHandle();
			scenes[i].animId=typeId;
			scenes[i].owner=getSprite(typeId,level);
			scenes[i].part=part;
			scenes[i].side=side;
			if(status==1){
				scenes[i].active=true;
			}else{
				scenes[i].active=false;
			}
			// speedAdjust is applied only when an owner exists, so lazily created owners keep
			// their own value.
			if(scenes[i].owner!=null){
				scenes[i].owner.speedAdjust=aniDefault;
			}
		}
		return scenes;
	}
	/**
	 * Returns the first handle that matches, or null when handles is null or nothing matches.
	 */
	private static final ObjectHandle matchHandle(ObjectHandle[] handles,byte part,byte flag){
		ObjectHandle handle=null;
		if(handles!=null){
			int len=handles.length;
			for (int i = 0; i < len; ++i) {
				// A flag of -1 matches on part only, ignoring side. Every match gets its owner
				// created lazily and its flip set to -1.
				if(flag==-1) {
					if(handles[i] != null && handles[i].part==part) {
						if((handle=handles[i]).owner==null)handle.owner=getSprite(handle.animId ,GameData.IN_ROOM);
						handle.owner.flip=-1;
						return handle;
					}
				}else {
					if(handles[i] != null && handles[i].part==part && handles[i].side==flag) {
						if((handle=handles[i]).owner==null)handle.owner=getSprite(handle.animId ,GameData.IN_ROOM);
						handle.owner.flip=-1;
						return handle;
					}
				}
			}
		}
		return handle;
	}
	/**
	 * Returns null when both the exact lookup and the fallback fail. With flag -1 the retry
	 * repeats the same part-only search.
	 */
	public static final ObjectHandle findHandle(ObjectHandle[] handles,byte part,byte flag){
		ObjectHandle handle;
		
		if((handle=matchHandle(handles, part, flag))==null){
			byte targetflag=-1;
			byte revFlip=-1;
			// Fallback when no exact side match exists: 0 and 2 try side 3, and 1 and 3 try side 2.
			// For 2 and 3 the flip becomes 0 instead of -1. Any other flag keeps targetflag -1,
			// which retries by part alone.
			switch(flag){
			case 0:targetflag=3;break;
			case 1:targetflag=2;break;
			case 2:targetflag=3;revFlip=0;break;
			case 3:targetflag=2;revFlip=0;break;
			}			
			if((handle=matchHandle( handles, part,targetflag))!=null){
				handle.owner.flip=revFlip;
			}
		}
		return handle;
	}
	/**
	 * With a non-empty scene it looks up a handle by part i and side only when attempt is true or
	 * ani is null, keeping the previous ani if none is found. Level 99 jumps to the last frame and
	 * any other level advances using the animation's own flip. A null or empty scene returns ani
	 * untouched.
	 */
	public static final Animation updateSprite(ObjectHandle[] scene,Animation ani,int level ,boolean attempt,int i,int side,boolean curMap){
		if(scene!=null && scene.length>0){
			if(attempt || ani==null){
				ObjectHandle handle;
				handle=findHandle(scene, (byte)i, (byte)side);
				if(handle!=null)ani=handle.owner;
			}
			if(ani!=null){
				if(level==99){
					ani.gotoLastFrame();
				}else{
					ani.advance(level,ani.flip);
				}
			}
		}
		return ani;
	}
	/**
	 * The level decides caching. On a cache hit the shared instance is returned for any level, and
	 * level 0 also bumps its useCount. On a miss, level 0 creates and caches, level 1 (IN_ROOM)
	 * creates an uncached instance, and any other level returns null.
	 */
	public static final Animation getSprite(short id,int level){
		String tmpS=id+"";
		Animation ani;
		if(sprites.containsKey(tmpS)){
			ani=(Animation)sprites.get(tmpS);
			switch(level){
			case 0:ani.useCount++;sprites.put(tmpS, ani);
			}
		}else{
			switch(level){
			case 0:ani=new Animation(id);sprites.put(tmpS, ani);
			break;
			case IN_ROOM:ani=new Animation(id);break;
			default:ani=null;
			}
		}
		return ani;
	}
	/**
	 * Returns the Scene loaded from /skill/game.bin under id, or null.
	 */
	public static final Scene getEquipItem(short id){
		String tmpS=id+"";
		Scene ei=null;
		if(skillMap.containsKey(tmpS)){ei=(Scene)skillMap.get(tmpS);}
		return ei;
	}
	/**
	 * Releases the scene and removes it from skillMap; skillList is not touched, so a scene listed
	 * there stays referenced. An unknown id does nothing.
	 */
	public static final void removeEquipItem(int id){
		String tmpS=id+"";
		Scene ei=null;
		if(skillMap.containsKey(tmpS)){
			ei=(Scene)skillMap.get(tmpS);
		}
		if(ei!=null){
			ei.release();
			skillMap.remove(tmpS);
		}
	}
	public static final Frame getState(short id){
		String tmpS=id+"";
		Frame dis=null;
		if(stateMap.containsKey(tmpS)){dis=(Frame)stateMap.get(tmpS);}
		return dis;
	}
	public static final ItemData getEquipDef(short id){
		String tmpS=id+"";
		ItemData e=null;
		if(equipMap.containsKey(tmpS)){e=(ItemData)equipMap.get(tmpS);}
		return e;
	}
	/**
	 * Releases and removes the definition; equipIds keeps the id.
	 */
	public static final void removeEquipDef(int id){
		String tmpS=id+"";
		if(equipMap.containsKey(tmpS)){
			ItemData e=(ItemData)equipMap.get(tmpS);
			e.release();
			equipMap.remove(tmpS);
		}
	}
	public static final Entity getGoodsDef(short id) {
		String tmpS=id+"";
		Entity g=null;
		if(goodsMap.containsKey(tmpS)){g=(Entity)goodsMap.get(tmpS);}
		return g;
	}
	/**
	 * Unlike removeEquipDef, no release call is made; the entry is only removed from goodsMap and
	 * goodsIds keeps the id.
	 */
	public static final void removeGoodsDef(int id) {
		String tmpS=id+"";
		Entity g=null;
		if(goodsMap.containsKey(tmpS)){g=(Entity)goodsMap.get(tmpS);}
		if(g!=null){
			goodsMap.remove(tmpS);
		}
	}
	/**
	 * Creates an Enemy on the first request for an id and returns the same cached instance
	 * afterwards.
	 */
	public static final Enemy getActor(short id,boolean reactive) {
		String tmpS=id+"";
		Enemy dis;
		if(enemies.containsKey(tmpS)){
			dis=(Enemy)enemies.get(tmpS);
		}else{
			dis = new Enemy(id);
			enemies.put(tmpS, dis);
		}
		return dis;
	}
	/**
	 * arrange is called on every successful lookup; an unknown type returns null.
	 */
	public static final LayoutBlock getUiElement(int blockType){
		String tmpS=blockType+"";
		LayoutBlock block=null;
		if(uiBlocks.containsKey(tmpS)){
			block=(LayoutBlock)uiBlocks.get(tmpS);
			block.arrange();
		}
		return block;
	}
	public static final void releaseIntro(){
		introBackImage=null;
		introBesaidImage=null;
		introZhuImage=null;
	}
	/**
	 * Goes through getUiElement, so the block is arranged before hidden is set; the put stores the
	 * same object again under its key.
	 */
	public static final void setUiFlag(int blockType,boolean v){
		String tmpS=blockType+"";
		LayoutBlock block=getUiElement(blockType);
		if(block!=null){
			block.hidden=v;
			uiBlocks.put(tmpS, block);
		}
	}
	private static Hashtable widgetMap = new Hashtable();
	/**
	 * On a miss a Widget is built from the id and cached. The caller always receives widget.copy()
	 * rather than the cached instance.
	 */
	public static final Widget getMenu(short menuId) {
		String tmpS = menuId+"";
		Widget widget;
		if(widgetMap.containsKey(tmpS)){
			widget = (Widget) widgetMap.get(tmpS);
		}else{
			widget = new Widget(menuId);
			widgetMap.put(tmpS, widget);
		}
		if(widget!=null)widget=widget.copy();
		return widget;
	}
	/**游戏进度索引字段*/

	//记录ID
	public static int[] slotSceneIds = new int[3];
	public static String[] slotNames = new String[]{"","",""};
	//创建时间の秒时数据
	public static long[] slotCreateTims=new long[3];
	//创建时间の文字
	public static String[] slotCreateTimeWords=new String[]{"","",""};

	/**
	 * Layout per slot is short scene id, UTF name, long time, three slots in a row. loadSaveSlots
	 * reads the same sequence, so both must change together. Scene ids are kept only within short
	 * range. Names must be non-null for writeUTF, which is why they start as "".
	 */
	public static void saveIndex() {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			for (int i=0; i<3; i++) {
				dout.writeShort(slotSceneIds[i]);
				dout.writeUTF(slotNames[i]);
				dout.writeLong(slotCreateTims[i]);
			}
			byte[] bytes=bout.toByteArray();
			Util.saveRecord(bytes, "index", 1);
			dout.close();
			bout.close();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Reads record 1 of the "index" store when it exists; otherwise every slot keeps its default.
	 * A read error partway leaves earlier slots updated and later ones as they were.
	 */
	public static void loadSaveSlots() {
		try {
			byte[] raw;
			if(Util.hasRecordStore("index")){
				if((raw=Util.loadRecord("index", 1))!=null){
					ByteArrayInputStream bin = new ByteArrayInputStream(raw);
					DataInputStream din = new DataInputStream(bin);
					for (byte i=0; i<3; i++) {
						slotSceneIds[i]=din.readShort();
						slotNames[i]=din.readUTF();
						slotCreateTims[i]=din.readLong();
						// The display text is derived here from the stored time and is never saved
						// itself.
						slotCreateTimeWords[i] = Util.formatDateTime(slotCreateTims[i]);
					}
					din.close();
					bin.close();
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	//帮助
	public static void loadHelp() {
		// Reads one UTF string, wraps it to the page width and fits page_height lines per page.
		// Example: 25 lines at 10 per page gives 25%10=5, so totalPage is 2 (pages 0 to 2). 20
		// lines gives 20%10=0, so totalPage is 1. No lines at all gives -1.
		DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/help.bin"));
		try {
			String allTxt= in.readUTF();
			allPage=Util.wrapText(UiConstants.font, allTxt,GameLoop.helpMenu.getPageWidth(46));
			in.close();
			page_height=( GameLoop.helpMenu.getPageHeight(46)/UiConstants.fontHeight );
			if(allPage.length%page_height==0){
				totalPage=(allPage.length/page_height)-1;
			}else{
				totalPage=(allPage.length/page_height);
			}
			page=0;
		}catch (IOException e) {e.printStackTrace();}
	}

	/**
	 * Same steps as loadHelp for /about.bin, writing the same paging fields, so whichever loads
	 * last replaces the other's pages.
	 */
	public static void loadAbout() {
		DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/about.bin"));
		try {
			String allTxt=in.readUTF();
			allPage=Util.wrapText(UiConstants.font, allTxt,GameLoop.helpMenu.getPageWidth(46));
			in.close();
			page_height=( GameLoop.helpMenu.getPageHeight(46)/UiConstants.fontHeight );
			if(allPage.length%page_height==0){
				totalPage=(allPage.length/page_height)-1;
			}else{
				totalPage=(allPage.length/page_height);
			}
			page=0;
		}catch (IOException e){
			e.printStackTrace();
		}
	}
	/**
	 * Sets the flag of every non-null task to 0 and empties both queues.
	 */
	public static final void resetTasks(){
		for(int i=0,len=GameData.tasks.length;i<len;i++){
			if(GameData.tasks[i]!=null){
				GameData.tasks[i].flag=0;
			}
		}
		GameData.queueOne.removeAllElements();
		GameData.queueTwo.removeAllElements();
	}
	
	/**
	 * Level at which getSprite creates an uncached Animation on a miss.
	 */
	private final static int IN_ROOM=1;

	public static void loadEffectImages(int part, int level, int circle) {
		switch (circle) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			// Circles 1..5 and 99 take both images from /dia. Every other value falls back to
			// /ani/4 and /ani/101. Either way the images go under imageCache keys 4 and 101.
			case 99: {
				// The /dia paths carry the circle number: circle 3 loads /dia/equip_3 and
				// /dia/effect_3. Replacing keys 4 and 101 changes the images for any Animation
				// that reads those keys afterwards.
				String path = "/dia/equip_" + circle;
				Animation.imageCache.put(new Integer(4), Util.loadImage(path));
				path = "/dia/effect_" + circle;
				Animation.imageCache.put(new Integer(101), Util.loadImage(path));
			}
			break;
			default:
			{
				StringBuffer sb = new StringBuffer();
				sb.append("/" + "ani" + "/");
				sb.append(new Integer(4).intValue());
				Animation.imageCache.put(new Integer(4),Util.loadImage(sb.toString(), false));
				sb = new StringBuffer();
				sb.append("/" + "ani" + "/");
				sb.append(new Integer(101).intValue());
				Animation.imageCache.put(new Integer(101),Util.loadImage(sb.toString(), false));
			}
		}
	}
	
}
