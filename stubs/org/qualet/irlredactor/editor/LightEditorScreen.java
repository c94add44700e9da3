// Stand-in for IrLite's LightEditorScreen: the mod only matches this class by its name.
package org.qualet.irlredactor.editor;

public class LightEditorScreen {
}
