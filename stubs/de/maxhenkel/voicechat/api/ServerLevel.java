// Stand-in for the Simple Voice Chat API's ServerLevel: only the members this mod calls.
package de.maxhenkel.voicechat.api;

public interface ServerLevel {
}
