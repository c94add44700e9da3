// Stand-in for Minecraft's MapDecorationType (class_9428): how one kind of map marker looks.
package net.minecraft;

public record class_9428(class_2960 assetId, boolean showOnItemFrame, int mapColor, boolean explorationMapElement, boolean trackCount) {
}
