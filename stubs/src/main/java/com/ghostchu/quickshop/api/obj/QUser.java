// Stand-in for QuickShop-Hikari's QUser: a shop user by UUID.
package com.ghostchu.quickshop.api.obj;

import java.util.UUID;

public record QUser(UUID getUniqueId) { }
