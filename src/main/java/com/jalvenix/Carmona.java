/*
 * Logs a startup message when the common mod entrypoint runs; the shared mod id and logger live
 * here.
 */
package com.jalvenix;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Carmona implements ModInitializer {
	/**
	 * Namespace used for this mod's identifiers, such as the payload channels and the key
	 * category.
	 */
	public static final String MOD_ID = "carmona";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		LOGGER.info("Carmona mod initializing...");
	}
}
