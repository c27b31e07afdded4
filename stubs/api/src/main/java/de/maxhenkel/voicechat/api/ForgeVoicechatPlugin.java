// Stand-in for the Simple Voice Chat API's ForgeVoicechatPlugin annotation.
package de.maxhenkel.voicechat.api;

public @interface ForgeVoicechatPlugin {
}
