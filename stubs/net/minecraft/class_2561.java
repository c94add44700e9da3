// Stand-in for Minecraft's Text (class_2561): content, style and siblings; getString is the plain text.
package net.minecraft;

import com.mojang.brigadier.Message;
import java.util.List;

public interface class_2561 extends Message {
	// The content's own text, without siblings.
	String contentString();

	class_2583 method_10866();

	List<class_2561> method_10855();

	@Override
	default String getString() {
		StringBuilder b = new StringBuilder(contentString());
		for (class_2561 sibling : method_10855()) b.append(sibling.getString());
		return b.toString();
	}

	// asOrderedText
	default class_5481 method_30937() {
		return class_5481.of(this);
	}

	default class_5250 method_27661() {
		class_5250 copy = class_5250.of(this);
		for (class_2561 sibling : method_10855()) copy.method_10852(sibling.method_27661());
		return copy;
	}

	static class_5250 method_43470(String text) {
		return class_5250.literal(text);
	}

	static class_5250 method_43473() {
		return class_5250.literal("");
	}

	static class_5250 method_43471(String key) {
		return class_5250.translatable(key, new Object[0]);
	}
}
