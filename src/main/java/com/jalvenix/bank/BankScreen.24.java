package com.jalvenix.bank;

import com.jalvenix.Carmona;
import com.google.gson.JsonObject;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class BankScreen extends Screen {
	// ── Shop / purchase state ─────────────────────────────────────────────

	/** Resolves the item stack shown for a shop item, by barrel material first and display name second. */
	private ItemStack resolveShopItemStack(String name) {
		// Prefer the barrel's stored material.
		if (this.shopBarrelMaterial != null && !this.shopBarrelMaterial.isBlank()) {
			try {
				Identifier id = Identifier.tryParse(this.shopBarrelMaterial);
				if (id != null) {
					var ref = BuiltInRegistries.ITEM.get(id);
					if (ref.isPresent()) {
						Item it = ref.get().value();
						// Air would give an empty stack, so it falls through to the name lookup
						// instead.
						if (it != Items.AIR) {
							return new ItemStack(it);
						}
					}
				}
			} catch (Throwable ignored) {}
		}

		// Fallback: resolve by display name from the item registry.
		if (name == null || name.isBlank()) return ItemStack.EMPTY;
		String wanted = name.trim();
		try {
			// This is a linear scan of the whole item registry that compares the client-side
			// display name, ignoring case; the first match wins.
			return BuiltInRegistries.ITEM.stream()
					.filter(item -> item.getName(new ItemStack(item)).getString().trim().equalsIgnoreCase(wanted))
					.findFirst()
					.map(ItemStack::new)
					.orElse(ItemStack.EMPTY);
		} catch (Throwable ignored) {
			return ItemStack.EMPTY;
		}
	}


	private ShopItem shopPurchaseItem;

	private int shopPurchaseQty = 1;
	private int shopPurchaseMultiplier = 1;
	private boolean shopPurchaseDialogOpen;
	private int shopBarrelAvailable;
	private String shopBarrelMaterial = "";
	private String shopBarrelKey = "";
	private String shopPurchaseQtyInput = "";
	private String shopPurchaseStacksInput = "";

	/**
	 * Open the purchase dialog. The item's stackability is taken from the
	 * registry stack size of the barrel material, falling back to the
	 * item's own stackable flag when the material is unknown.
	 */
	public void openShopPurchase(ShopItem item, int barrelAvailable, String material, String barrelKey) {
		this.shopBarrelMaterial = material;
		this.shopBarrelKey = barrelKey;
		this.shopBarrelAvailable = barrelAvailable;

		// The registry max stack size takes precedence over the item's own flag; an unknown
		// material falls back to 64 or 1.
		int engineMax = this.getStackMaxSizeFor(material, item.stackable);
		boolean engineStackable = engineMax > 1;
		// The item is rebuilt so that its stackable flag matches the registry rather than the
		// caller's value.
		ShopItem resolved = new ShopItem(
				item.name, item.pricePerN, item.amountPerPrice,
				item.shopCode, engineStackable);
		this.shopPurchaseItem = resolved;

		if (!engineStackable) {
			this.shopPurchaseQty = Math.max(1, item.amountPerPrice);
			// Non-stackable items are bought as single units, so the stack count is zero and the
			// whole amount goes in the quantity.
			this.shopPurchaseMultiplier = 0;
		} else {
			// Split the recommended amount into full stacks and a remainder.
			int recommended = Math.max(1, item.amountPerPrice);
			// Split the recommended amount into full stacks plus a remainder, e.g. 100 with a max
			// of 64 gives 1 stack and 36 items, and 128 gives 2 stacks and 0 items.
			this.shopPurchaseMultiplier = recommended / engineMax;
			this.shopPurchaseQty = recommended % engineMax;
			if (this.shopPurchaseMultiplier == 0 && this.shopPurchaseQty == 0) {
				this.shopPurchaseQty = 1;
			}
		}
		// Clear typed input so text from a previously opened dialog does not carry over.
		this.shopPurchaseQtyInput = "";
		this.shopPurchaseStacksInput = "";
		this.shopPurchaseDialogOpen = true;
	}

	/**
	 * Returns the registry max stack size for the given item key, or 64/1
	 * depending on the fallback flag when the key cannot be resolved.
	 */
	private int getStackMaxSizeFor(String itemNameOrKey, boolean serverStackable) {
		if (itemNameOrKey != null && !itemNameOrKey.isBlank()) {
			try {
				Identifier id = Identifier.tryParse(itemNameOrKey);
				if (id != null) {
					var ref = BuiltInRegistries.ITEM.get(id);
					if (ref.isPresent()) {
						ItemStack probe = new ItemStack(ref.get().value());
						// Air produces an empty stack, which is treated as unresolved.
						if (!probe.isEmpty()) {
							int engineMax = probe.getMaxStackSize();
							if (engineMax > 0) {
								return engineMax;
							}
						}
					}
				}
			} catch (Throwable ignored) {}
		}
		// Fallback: obey the flag
		return serverStackable ? 64 : 1;
	}

	/** Updates the barrel availability while the purchase dialog is open. */
	public void updateShopAvailable(int available) {
		// Updates that arrive while no dialog is open are dropped.
		if (this.shopPurchaseDialogOpen && this.shopPurchaseItem != null) {
			this.shopBarrelAvailable = available;
			Carmona.LOGGER.info("[Carmona] Updated available=" + available);
		}
	}

	/**
	 * Applies the server's availability and, when valid, its price/amount/code
	 * to the open purchase dialog's item.
	 */
	public void updateShopAvailable(JsonObject check) {
		if (check == null || !this.shopPurchaseDialogOpen || this.shopPurchaseItem == null) return;

		// 1. Available stock.
		if (check.has("available")) {
			// A malformed value is ignored, and the previous availability stays.
			try { this.shopBarrelAvailable = check.get("available").getAsInt(); } catch (Exception ignored) {}
		}

		// 2. Price, amount, code, server authoritative values.
		double serverPricePerN = BankJson.doubleValue(check, "price_per_n", 0.0);
		int serverAmountPerPrice = BankJson.intValue(check, "amount_per_price", 0);
		String serverShopCode = BankJson.string(check, "shop_code", "");
		// Price, amount and code are applied only together; if any is missing or out of range,
		// such as a code outside 4 to 8 characters, the item stays unchanged.
		if (serverPricePerN > 0 && serverAmountPerPrice > 0
				&& serverShopCode.length() >= 4 && serverShopCode.length() <= 8) {
			// The server check carries no stackable flag, so the registry-derived value set when
			// the dialog opened is kept.
			boolean keepStackable = this.shopPurchaseItem.stackable;
			// Recreate shopPurchaseItem with server price & amount (keep stackable bit)
			this.shopPurchaseItem = new ShopItem(
					this.shopPurchaseItem.name,
					serverPricePerN,
					serverAmountPerPrice,
					serverShopCode,
					keepStackable);
			Carmona.LOGGER.info("[Carmona] Applied server-authoritative price="
					+ serverPricePerN + " amount=" + serverAmountPerPrice + " code=" + serverShopCode);
		}
	}

	private enum BankPage {
		HOME("screen.carmona.bank.section.home"),
		CARDS("screen.carmona.bank.section.cards"),
		TRANSFER("screen.carmona.bank.section.transfer"),
		LIFE("screen.carmona.bank.section.life"),
		SUPPORT("screen.carmona.bank.section.support"),
		ADMIN("screen.carmona.bank.section.admin");

		private final String key;

		BankPage(String key) {
			this.key = key;
		}

		public Component label() {
			return Component.translatable(this.key);
		}
	}

	private enum ConnectionDisplayState {
		CONNECTING_API,
		WAITING_NETWORK,
		LICENSE_REQUIRED,
		CONNECTED
	}

	private enum AdminSection {
		BALANCE,
		RIGHTS,
		HISTORY,
		BANK_MANAGEMENT
	}

	private enum AdminManagementSection {
		ADD_ATM,
		LIST_ATM
	}

	private enum CardContextActionType {
		SELECT_OR_CLEAR,
		SET_DEFAULT,
		CLOSE,
		CREATE,
		OPEN_ACCOUNT,
		RENAME_MERCHANT,
		WITHDRAW_DIAMONDS,
		TRANSFER_TO_PERSONAL
	}

	private enum CardContextArea {
		NONE,
		PERSONAL_EMPTY,
		MERCHANT_EMPTY
	}

	private enum SupportContact {
		TELEGRAM("screen.carmona.bank.support.contact.telegram"),
		DISCORD("screen.carmona.bank.support.contact.discord"),
		GAME("screen.carmona.bank.support.contact.game");

		private final String key;

		SupportContact(String key) {
			this.key = key;
		}

		public Component label() {
			return Component.translatable(this.key);
		}
	}

	private enum BankAction {
		TRANSFER("transfer"),
		DEPOSIT("deposit"),
		WITHDRAW("withdraw"),
		ADJUST("adjust");

		private final String key;

		BankAction(String key) {
			this.key = key;
		}

		public Component buttonLabel() {
			// Keys are built from the action key, e.g.
			// "screen.carmona.bank.action.transfer.label".
			return Component.translatable("screen.carmona.bank.action." + this.key + ".label");
		}

		public Component targetHint() {
			return Component.translatable("screen.carmona.bank.action." + this.key + ".hint");
		}

		public Component submitLabel() {
			return Component.translatable("screen.carmona.bank.action." + this.key + ".submit");
		}
	}

	private enum TransactionKind {
		TRANSFER,
		DEPOSIT,
		WITHDRAW,
		ADJUST,
		QUICK_PAYMENT,
		SHOP_PURCHASE,
		SHOP_SALE,
		WITHDRAWAL,
		UNKNOWN
	}
}
