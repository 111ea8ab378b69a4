/*
 * Reads one scene record from a stream in a fixed order: id, name, description, timer, type,
 * layer, frame ids, action tuples, zones, triggers, actors and an image id. rewardValue keeps the
 * value of the last action of type 3. The image is looked up in GameData.skillImages by the
 * decimal image id and stays null when it is absent. release frees only the actor handles.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Scene {
	// Images
	public Image image;
	private int imageId;

	// Short
	public short id; // id

	// String
	public String name; // name
	public String description; // description

	// Byte
	public byte sceneType;
	public byte layer; // layer

	// Short array
	private short[] frameIds;

	// Byte array
	public byte[] actionTypes; // actionTypes
	public byte[] actionArgs; // actionArgs
	public byte[] actionFlags; // actionFlags

	// Short array
	public short[] actionValues; // actionValues

	// Header array
	public Header[] zones; // zones

	// Frame array
	public Frame[] triggers;
	public byte[] triggerArgs; // triggerArgs
	public byte[] triggerFlags; // triggerFlags
	public ObjectHandle[] actors;

	// Int
	public int timer; // default: 0
	public int loopCount;
	public int rewardValue;

	/**
	 * Consumes exactly one record from the caller's stream, so the next record starts right after
	 * it.
	 */
	public Scene(DataInputStream dis) {
		this.timer = 0;
		try {
			this.id = dis.readShort();
			this.name = Util.readUtf8String(dis);
			this.description = Util.readUtf8String(dis);
			this.timer = dis.readByte();
			this.sceneType = dis.readByte();
			this.layer = dis.readByte();
			dis.readByte();
			dis.readShort();


			byte counter = dis.readByte();
			this.frameIds = new short[counter];
			for (int i = 0; i < counter; i++) {
				// The leading byte of each frame entry is discarded.
				dis.readByte();
				this.frameIds[i] = dis.readShort();
			}

			counter = dis.readByte();
			this.actionTypes = new byte[counter];
			this.actionArgs = new byte[counter];
			this.actionFlags = new byte[counter];
			this.actionValues = new short[counter];

			// Each action takes five bytes: type, arg and flags bytes, then a value short.
			for (int j = 0; j < counter; j++) {
				this.actionTypes[j] = dis.readByte();
				this.actionArgs[j] = dis.readByte();
				this.actionFlags[j] = dis.readByte();
				this.actionValues[j] = dis.readShort();
				if (this.actionTypes[j] == 3)
					this.rewardValue = this.actionValues[j];
			}

			counter = dis.readByte();
			this.zones = new Header[counter];
			for (int s = 0; s < counter; s++) {
				this.zones[s] = new Header();
				this.zones[s].loadMetadata(dis);
			}

			counter = dis.readByte();
			this.triggers = new Frame[counter];
			this.triggerArgs = new byte[counter];
			this.triggerFlags = new byte[counter];

			for (int v = 0; v < counter; v++) {
				this.triggers[v] = GameData.getState(dis.readShort());
				this.triggerArgs[v] = dis.readByte();
				this.triggerFlags[v] = dis.readByte();
			}


			// Scene types 0 and 3 read actors with argument 1, and all other types with 2.
			int obC = 2;
			if (this.sceneType == 0 || this.sceneType == 3) {
				obC = 1;
			}
			this.actors = GameData.readEntries(dis, obC);
			this.imageId = dis.readShort();
			if (GameData.skillImages.containsKey("" + imageId)) {
				this.image = (Image) GameData.skillImages
						.get("" + imageId);
			} else {
				this.image = null;
			}

		} catch (IOException ex) {
			// On a read error the fields read so far remain, later arrays stay null and image is
			// left unset.
			ex.printStackTrace();
		}
	}

	public final void release() {
		if (this.actors != null) {
			int length = this.actors.length;
			for (int i = 0; i < length; i++) {
				if (this.actors[i] != null)
					this.actors[i].releaseOwner();
			}
		}
	}
}
