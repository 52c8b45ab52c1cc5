/* Stand-in for the host game's network error callback: only the members this project calls. */
package com.mojang.minecraft.net;

public interface ErrorHandler {
	void handleError(Exception e);
}
