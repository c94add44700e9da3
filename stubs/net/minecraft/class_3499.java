// Stand-in for Minecraft's StructureTemplate (class_3499): a block template read from a structure .nbt file and placed into a level.
package net.minecraft;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.zip.GZIPInputStream;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class class_3499 {
	private record Block(int x, int y, int z, String state) {
	}

	private final class_2382 size;
	private final List<Block> blocks;
	private final int entityCount;

	private class_3499(class_2382 size, List<Block> blocks, int entityCount) {
		this.size = size;
		this.blocks = blocks;
		this.entityCount = entityCount;
	}

	public class_2382 method_15160() {
		return size;
	}

	// place: sets each block of the template at pos + its offset; false when the template holds no block.
	// Block states are read with the block argument parser; a state it cannot read fails the placement.
	public boolean method_15172(class_3218 world, class_2338 pos, class_2338 pivot, class_3492 placement, class_5819 random, int flags) {
		// Here pivot, random and the placement's rotation and mirror go unused and no processors
		// run; the game rotates and mirrors each offset around pivot before setting blocks.
		if (blocks.isEmpty()) return false;
		for (Block b : blocks) {
			class_2680 state;
			try {
				state = class_2259.method_41957(world.method_45448(class_7924.field_41254), b.state(), false).comp_622();
			} catch (CommandSyntaxException e) {
				throw new IllegalStateException("structure block state " + b.state() + ": " + e.getMessage(), e);
			}
			world.method_8652(pos.method_10069(b.x(), b.y(), b.z()), state, flags);
		}
		if (entityCount > 0 && !placement.method_15135()) {
			System.out.println("[structure] " + entityCount + " template entities not placed (entities are not read from NBT here)");
		}
		return true;
	}

	// Reads the structure NBT (gzip or plain): size, palette, blocks (and counts the entities).
	@SuppressWarnings("unchecked")
	static class_3499 read(InputStream raw) throws IOException {
		PushbackInputStream push = new PushbackInputStream(raw, 2);
		byte[] head = push.readNBytes(2);
		push.unread(head);
		InputStream in = head.length == 2 && (head[0] & 0xff) == 0x1f && (head[1] & 0xff) == 0x8b ? new GZIPInputStream(push) : push;
		DataInputStream data = new DataInputStream(in);
		// The game upgrades older files through its data fixer by their DataVersion; this reader
		// takes the data as it is.
		if (data.readByte() != 10) throw new IOException("structure file is not an NBT compound");
		data.readUTF();
		Map<String, Object> root = (Map<String, Object>) readTag(data, 10);
		List<Object> sizeList = (List<Object>) root.getOrDefault("size", List.of(0, 0, 0));
		class_2382 size = new class_2382(((Number) sizeList.get(0)).intValue(), ((Number) sizeList.get(1)).intValue(),
			((Number) sizeList.get(2)).intValue());
		List<String> palette = new ArrayList<>();
		List<Object> paletteTag = (List<Object>) root.get("palette");
		// With several palettes the game picks one at random through the placement data; here the
		// first one is always used.
		if (paletteTag == null && root.get("palettes") instanceof List<?> palettes && !palettes.isEmpty()) {
			paletteTag = (List<Object>) palettes.get(0);
		}
		for (Object o : paletteTag == null ? List.of() : paletteTag) {
			Map<String, Object> entry = (Map<String, Object>) o;
			String name = (String) entry.get("Name");
			if (entry.get("Properties") instanceof Map<?, ?> props && !props.isEmpty()) {
				StringJoiner j = new StringJoiner(",", "[", "]");
				props.forEach((k, v) -> j.add(k + "=" + v));
				name += j;
			}
			palette.add(name);
		}
		List<Block> blocks = new ArrayList<>();
		for (Object o : (List<Object>) root.getOrDefault("blocks", List.of())) {
			// Each block's nbt entry is not read, so placed blocks get no block-entity data,
			// unlike in the game.
			Map<String, Object> b = (Map<String, Object>) o;
			List<Object> p = (List<Object>) b.get("pos");
			int index = ((Number) b.get("state")).intValue();
			blocks.add(new Block(((Number) p.get(0)).intValue(), ((Number) p.get(1)).intValue(), ((Number) p.get(2)).intValue(),
				palette.get(index)));
		}
		int entities = ((List<Object>) root.getOrDefault("entities", List.of())).size();
		return new class_3499(size, List.copyOf(blocks), entities);
	}

	private static Object readTag(DataInputStream in, int type) throws IOException {
		switch (type) {
			case 1: return in.readByte();
			case 2: return in.readShort();
			case 3: return in.readInt();
			case 4: return in.readLong();
			case 5: return in.readFloat();
			case 6: return in.readDouble();
			case 7: return in.readNBytes(in.readInt());
			case 8: return in.readUTF();
			case 9: {
				int elementType = in.readByte();
				int n = in.readInt();
				List<Object> list = new ArrayList<>(Math.max(0, n));
				for (int i = 0; i < n; i++) list.add(readTag(in, elementType));
				return list;
			}
			case 10: {
				Map<String, Object> map = new LinkedHashMap<>();
				int t;
				while ((t = in.readByte()) != 0) {
					String name = in.readUTF();
					map.put(name, readTag(in, t));
				}
				return map;
			}
			case 11: {
				int n = in.readInt();
				List<Object> list = new ArrayList<>(n);
				for (int i = 0; i < n; i++) list.add(in.readInt());
				return list;
			}
			case 12: {
				int n = in.readInt();
				List<Object> list = new ArrayList<>(n);
				for (int i = 0; i < n; i++) list.add(in.readLong());
				return list;
			}
			default: throw new IOException("unknown NBT tag type " + type);
		}
	}
}
