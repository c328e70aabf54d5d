/*
 * Data-generation entrypoint that registers no providers, so a datagen run produces no output from
 * this mod.
 */
package com.jalvenix;

import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;

public class CarmonaDataGenerator implements DataGeneratorEntrypoint {
	@Override
	public void onInitializeDataGenerator(FabricDataGenerator fabricDataGenerator) {
		// No datagen providers
	}
}
