/*
 * Holds one map screen built from a text config: sprite parts indexed by file position and placed
 * by floor, scene and ceiling rows, plus a growing array of actors that also receives hurdles,
 * doors and gates. load fills everything, setClip sets the visible world rectangle, and paint
 * sorts actors by y and slots them between scene parts so lower objects overlap higher ones.
 * collides tests rectangles against scene-part hit boxes and actor frame boxes, and find looks
 * actors up by layer and delay. Floor and ceiling rows are only drawn, never hit-tested.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scene {
	/**
	 * Indexed by each file's position in the sprite: section; every layer row names a part by that
	 * index in column 0.
	 */
	private SpritePart[] parts;
	public UiElement[] actors;
	/**
	 * Rows of part index, x, y; paint expects them in ascending y (column 2) so it can slot actors
	 * between them.
	 */
	private short[][] sceneLayer;
	private short[][] floorLayer;
	private short[][] ceilLayer;
	
	/**
	 * Visible world rectangle from setClip; paint skips anything outside it.
	 */
	private short clipX;
	private short clipY;
	private short clipWidth;
	private short clipHeight;

	public final void load(String configFile, String basePath) {
		String configData = AssetUtils.readTextFile(configFile);
		byte imageAlign = AssetUtils.getConfigByte(configData, "spBaseType");
		String[] spriteFiles = AssetUtils.readSectionValues(configData, "sprite:", "spriteEnd", "=");
		short[][] hitBoxes = AssetUtils.readSectionShortRows(configData, "block:", "end", "=");
		
		sceneLayer = AssetUtils.readSectionShortRows(configData, "scene:", "end", "=");
		floorLayer = AssetUtils.readSectionShortRows(configData, "floor:", "end", "=");
		ceilLayer = AssetUtils.readSectionShortRows(configData, "ceil:", "end", "=");

		Image image = null;
		if (spriteFiles != null && spriteFiles.length > 0) {
			parts = new SpritePart[spriteFiles.length];

			for (int i = 0; spriteFiles != null && i < spriteFiles.length; ++i) {
				if (spriteFiles[i] != null && !spriteFiles[i].equals("")) {
					// Only .gf, .png and .av names create a part; any other name leaves a null
					// slot, which every loop over parts checks for.
					if (spriteFiles[i].toLowerCase().endsWith(".gf") || spriteFiles[i].toLowerCase().endsWith(".png")) {
						image = ImageLoader.load(new StringBuffer().append(basePath).append(spriteFiles[i]).toString());
						// hitBoxes is paired with spriteFiles by the same index.
						parts[i] = new SpritePart(image, hitBoxes[i], imageAlign);
					} else if (spriteFiles[i].toLowerCase().endsWith(".av")) {
						Animation anim = new Animation();
						anim.load(new StringBuffer().append(basePath).append(spriteFiles[i]).toString());
						parts[i] = new SpritePart(anim, hitBoxes[i]);
					}
				}
			}
		}

		// 障碍 hurdle: k=图片序号,x,y,类型,编号 (层3, 打开后不再载入); 机关门 door: k=图片序号,x,y,编号,栅门编号 (层4);
		// 栅门 gate: k=图片序号,x,y,编号 (层5)。图片和碰撞框取自 sprite:/block: 的同一序号
		short[][] rows = AssetUtils.readSectionShortRows(configData, "hurdle:", "end", "=");
		for (int i = 0; rows != null && i < rows.length; ++i) {
			// A hurdle whose id in column 4 is already in clearedHurdles is not created at all.
			if (!AssetUtils.containsShort(GameData.clearedHurdles, rows[i][4])) {
				Sprite hurdle = new Sprite(ImageLoader.load(basePath + spriteFiles[rows[i][0]]), hitBoxes[rows[i][0]]);
				hurdle.setPosition(rows[i][1], rows[i][2]);
				hurdle.layer = 3;
				hurdle.hurdleType = (byte) rows[i][3];
				hurdle.hurdleId = rows[i][4];
				addActor(hurdle);
			}
		}
		// Pass 4 reads door: rows and pass 5 reads gate: rows; gate rows have no column 4, so
		// their gateId is 0.
		for (int layer = 4; layer <= 5; ++layer) {
			rows = AssetUtils.readSectionShortRows(configData, layer == 4 ? "door:" : "gate:", "end", "=");
			for (int i = 0; rows != null && i < rows.length; ++i) {
				FrameSprite door = new FrameSprite(ImageLoader.load(basePath + spriteFiles[rows[i][0]]), hitBoxes[rows[i][0]]);
				door.setPosition(rows[i][1], rows[i][2]);
				door.layer = (byte) layer;
				door.doorId = rows[i][3];
				door.gateId = layer == 4 ? rows[i][4] : 0;
				// Doors are looked up in openedDoors and gates in openedGates, both by the id in
				// column 3.
				door.state = AssetUtils.containsShort(layer == 4 ? GameData.openedDoors : GameData.openedGates, rows[i][3]) ? FrameSprite.OPEN : FrameSprite.CLOSED;
				addActor(door);
			}
		}
	}

	/**
	 * Grows the array by exactly one slot per call and copies the old entries, so adding n actors
	 * copies about n*n/2 references in total.
	 */
	public final void addActor(UiElement element) {
		if (actors == null) {
			actors = new UiElement[1];
		} else {
			UiElement[] temp = new UiElement[actors.length + 1];
			System.arraycopy(actors, 0, temp, 0, actors.length);
			actors = temp;
		}

		actors[actors.length - 1] = element;
	}

	/**
	 * Only nulls the slot; the array keeps its length, and sortActors later moves the null to the
	 * end, where the paint loops stop.
	 */
	public final void removeActor(UiElement element) {
		int index = -1;

		for (int i = 0; actors != null && i < actors.length; ++i) {
			if (actors[i] == element) {
				index = i;
				break;
			}
		}

		if (index >= 0) {
			actors[index] = null;
		}
	}

	public final void paint(Graphics g, int x, int y) {
		// Sorting first is required: every actor loop below stops at the first null and relies on
		// ascending y to break early.
		this.sortActors();
		// Maps world coordinates so that (clipX, clipY) lands on screen at (x, y); the opposite
		// translate at the end restores the Graphics origin.
		g.translate(-this.clipX + x, -this.clipY + y);
		int i;
		short[] dims;
		for (i = 0; this.floorLayer != null && i < this.floorLayer.length; ++i) {
			if (this.parts[this.floorLayer[i][0]] != null && this.parts[this.floorLayer[i][0]].bounds != null
					&& AssetUtils.rectsIntersect(this.clipX, this.clipY, this.clipWidth,
							this.clipHeight, this.floorLayer[i][1] + this.parts[this.floorLayer[i][0]].bounds[0],
							this.floorLayer[i][2] + this.parts[this.floorLayer[i][0]].bounds[1],
							this.parts[this.floorLayer[i][0]].bounds[2],
							this.parts[this.floorLayer[i][0]].bounds[3])) {
				this.parts[this.floorLayer[i][0]].draw(g, this.floorLayer[i][1], this.floorLayer[i][2]);
			}
		}

		// Actors are painted between scene parts by their y; i is the first actor still to paint.
		i = 0;
		// With no scene parts there is nothing to interleave, so visible actors are painted
		// straight in sorted order.
		if (this.sceneLayer == null) {
			for (int j = 0; this.actors != null && j < this.actors.length && this.actors[j] != null; ++j) {
				dims = this.actors[j].getBounds();
				if (dims != null && AssetUtils.rectsIntersect(this.clipX, this.clipY, this.clipWidth,
						this.clipHeight, this.actors[j].x + dims[0],
						this.actors[j].y + dims[1], dims[2],
						dims[3])) {
					this.actors[j].paint(g);
					i = this.actors.length;
				}
			}
		} else {
			short firstSceneY = this.sceneLayer[0][2];
			for (int j = 0; this.actors != null && j < this.actors.length && this.actors[j] != null; ++j) {
				dims = this.actors[j].getBounds();
				if (dims != null) {
					// An actor level with a part counts as behind it. E.g. with parts at y 100 and
					// 200, an actor at y 150 ends this loop and is painted in the layer 1 pass,
					// just before the part at 200.
					if (this.actors[j].y > firstSceneY) {
						break;
					}

					if (AssetUtils.rectsIntersect(this.clipX, this.clipY,
							this.clipWidth, this.clipHeight,
							this.actors[j].x + dims[0],
							this.actors[j].y + dims[1],
							dims[2], dims[3])) {
						this.actors[j].paint(g);
					}

					// i moves past each actor considered here, whether painted or clipped, so the
					// later passes start after it.
					i = j + 1;
				}
			}
		}

		for (int layer = 0; this.sceneLayer != null && layer < this.sceneLayer.length; ++layer) {
			if (layer > 0 && layer < this.sceneLayer.length) {
				for (int j = i; this.actors != null && j < this.actors.length && this.actors[j] != null; ++j) {
					dims = this.actors[j].getBounds();
					// The y check skips actors that an earlier pass already handled.
					if (dims != null && this.actors[j].y > this.sceneLayer[layer - 1][2]) {
						if (this.actors[j].y > this.sceneLayer[layer][2]) {
							break;
						}

						if (AssetUtils.rectsIntersect(this.clipX, this.clipY, this.clipWidth,
								this.clipHeight, this.actors[j].x + dims[0],
								this.actors[j].y + dims[1], dims[2], dims[3])) {
							this.actors[j].paint(g);
						}

						i = j + 1;
					}
				}
			}

			if (this.parts[this.sceneLayer[layer][0]] != null && this.parts[this.sceneLayer[layer][0]].bounds != null
					&& AssetUtils.rectsIntersect(this.clipX, this.clipY, this.clipWidth,
							this.clipHeight, this.sceneLayer[layer][1] + this.parts[this.sceneLayer[layer][0]].bounds[0],
							this.sceneLayer[layer][2] + this.parts[this.sceneLayer[layer][0]].bounds[1],
							this.parts[this.sceneLayer[layer][0]].bounds[2],
							this.parts[this.sceneLayer[layer][0]].bounds[3])) {
				this.parts[this.sceneLayer[layer][0]].draw(g, this.sceneLayer[layer][1], this.sceneLayer[layer][2]);
			}
		}

		if (this.sceneLayer != null) {
			// Actors below the last scene part are drawn after all parts and before the ceiling.
			short lastSceneY = this.sceneLayer[this.sceneLayer.length - 1][2];

			for (int j = i; this.actors != null && j < this.actors.length && this.actors[j] != null; ++j) {
				dims = this.actors[j].getBounds();
				if (dims != null && this.actors[j].y > lastSceneY && AssetUtils.rectsIntersect(this.clipX,
						this.clipY, this.clipWidth, this.clipHeight,
						this.actors[j].x + dims[0], this.actors[j].y + dims[1],
						dims[2], dims[3])) {
					this.actors[j].paint(g);
				}
			}
		}

		// Ceiling parts are painted last, over every actor.
		for (int layer = 0; this.ceilLayer != null && layer < this.ceilLayer.length; ++layer) {
			if (this.parts[this.ceilLayer[layer][0]] != null && this.parts[this.ceilLayer[layer][0]].bounds != null
					&& AssetUtils.rectsIntersect(this.clipX, this.clipY, this.clipWidth,
							this.clipHeight, this.ceilLayer[layer][1] + this.parts[this.ceilLayer[layer][0]].bounds[0],
							this.ceilLayer[layer][2] + this.parts[this.ceilLayer[layer][0]].bounds[1],
							this.parts[this.ceilLayer[layer][0]].bounds[2],
							this.parts[this.ceilLayer[layer][0]].bounds[3])) {
				this.parts[this.ceilLayer[layer][0]].draw(g, this.ceilLayer[layer][1], this.ceilLayer[layer][2]);
			}
		}

		g.translate(this.clipX - x, this.clipY - y);
	}

	public final void animate() {
		for (int i = 0; this.parts != null && i < this.parts.length; ++i) {
			if (this.parts[i] != null) {
				this.parts[i].animate();
			}
		}

	}

	/**
	 * Draws the hit boxes of visible scene parts in red, then asks each actor to draw its own
	 * overlay; it applies no translation of its own.
	 */
	public final void paintOverlay(Graphics g) {
		for (int i = 0; this.sceneLayer != null && i < this.sceneLayer.length; ++i) {
			if (this.sceneLayer[i] != null && this.parts[this.sceneLayer[i][0]] != null
					&& this.parts[this.sceneLayer[i][0]].bounds != null
					&& AssetUtils.rectsIntersect(this.clipX, this.clipY,
							this.clipWidth, this.clipHeight,
							this.sceneLayer[i][1] + this.parts[this.sceneLayer[i][0]].bounds[0],
							this.sceneLayer[i][2] + this.parts[this.sceneLayer[i][0]].bounds[1],
							this.parts[this.sceneLayer[i][0]].bounds[2],
							this.parts[this.sceneLayer[i][0]].bounds[3])) {
				this.parts[this.sceneLayer[i][0]].drawHitBoxes(g, this.sceneLayer[i][1], this.sceneLayer[i][2]);
			}
		}

		for (int i = 0; this.actors != null && i < this.actors.length; ++i) {
			if (this.actors[i] != null) {
				this.actors[i].drawOverlay(g);
			}
		}
	}

	/**
	 * Each value is cast to short, so coordinates beyond the short range wrap.
	 */
	public final void setClip(int clipX, int clipY, int clipWidth, int clipHeight) {
		this.clipX = (short) clipX;
		this.clipY = (short) clipY;
		this.clipWidth = (short) clipWidth;
		this.clipHeight = (short) clipHeight;
	}

	// Shell sort of the actors by y; empty slots sort last.
	private void sortActors() {
		if (this.actors == null) {
			return;
		}

		int length = this.actors.length;

		// Gaps halve from length/2 down to 1, and the final gap-1 pass is a plain insertion sort;
		// e.g. 5 actors use gaps 2 then 1.
		for (int gap = length / 2; gap != 0; gap /= 2) {
			for (int i = gap; i < length; ++i) {
				int j = i - gap;
				UiElement current = null;
				short keyY;
				short currentY;
				// A null slot counts as y 32767, the largest short, so empty slots end up after
				// every actor.
				if (this.actors[i] == null) {
					currentY = 32767;
				} else {
					currentY = this.actors[i].y;
					current = this.actors[i];
				}

				if (this.actors[j] == null) {
					keyY = 32767;
				} else {
					keyY = this.actors[j].y;
				}

				// Shifts larger-y entries up by gap until the held entry fits; equal y does not
				// move, though the larger gaps can still reorder actors of equal y.
				while (currentY < keyY && j >= 0 && j < length) {
					this.actors[j + gap] = this.actors[j];
					j -= gap;
					if (j < 0 || j >= length) {
						break;
					}

					if (this.actors[j] == null) {
						keyY = 32767;
					} else {
						keyY = this.actors[j].y;
					}
				}

				// current is null when the held slot was empty, so the null is carried to its new
				// place.
				this.actors[j + gap] = current;
			}
		}

	}

	/**
	 * Same test as collides, ignoring only the given actor.
	 */
	public final boolean collidesWith(short[] objectBounds, UiElement actor, int mapSide) {
		return this.collides(objectBounds, new UiElement[]{actor}, mapSide);
	}

	/**
	 * objectBounds is a flat list of x, y, width, height quads and must not be null. Returns true
	 * at the first overlap, first against each scene part's hit boxes placed at its row position,
	 * then against each actor that is not in exclusions and has non-null bounds.
	 */
	public final boolean collides(short[] objectBounds, UiElement[] exclusions, int mapSide) {
		short[] hitBoxes = null;
		boolean included = true;
		int i;
		int j;
		int k;
		int l;
		for (i = 0; this.sceneLayer != null && i < this.sceneLayer.length; ++i) {
			if (this.sceneLayer[i] != null && this.parts[this.sceneLayer[i][0]] != null && this.parts[this.sceneLayer[i][0]].bounds != null && (hitBoxes = this.parts[this.sceneLayer[i][0]].getHitBoxes(this.sceneLayer[i][1], this.sceneLayer[i][2], mapSide)) != null) {
				for (j = 0; j < objectBounds.length; j += 4) {
					for (k = 0; k < hitBoxes.length; k += 4) {
						if (AssetUtils.rectsIntersect(objectBounds[j], objectBounds[j + 1], objectBounds[j + 2], objectBounds[j + 3],
								hitBoxes[k], hitBoxes[k + 1], hitBoxes[k + 2], hitBoxes[k + 3])) {
							return true;
						}
					}
				}
			}
		}

		for (i = 0; this.actors != null && i < this.actors.length; ++i) {
			if (this.actors[i] != null) {
				included = true;

				for (j = 0; exclusions != null && j < exclusions.length; ++j) {
					if (exclusions[j] == this.actors[i]) {
						included = false;
						break;
					}
				}

				if (included && this.actors[i].getBounds() != null) {
					// mapSide is passed on to the actor's frame-box lookup, as it is to the scene
					// parts above.
					hitBoxes = this.actors[i].getFrameBounds(mapSide);
					if (hitBoxes != null) {
						for (k = 0; k < objectBounds.length; k += 4) {
							for (l = 0; l < hitBoxes.length; l += 4) {
								if (AssetUtils.rectsIntersect(objectBounds[k], objectBounds[k + 1], objectBounds[k + 2], objectBounds[k + 3],
										hitBoxes[l], hitBoxes[l + 1], hitBoxes[l + 2], hitBoxes[l + 3])) {
									return true;
								}
							}
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Returns the last actor whose layer equals imageType and whose delay equals actorID, or null;
	 * the loop does not stop at the first match.
	 */
	public final UiElement find(int imageType, int actorID) {
		UiElement actor = null;

		for (int i = 0; this.actors != null && i < this.actors.length; ++i) {
			if (this.actors[i] != null && this.actors[i].layer == imageType && ((UiElement) this.actors[i]).delay == actorID) {
				actor = this.actors[i];
			}
		}

		return actor;
	}
}
