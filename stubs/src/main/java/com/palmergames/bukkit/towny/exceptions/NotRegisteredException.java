// Stand-in for Towny's NotRegisteredException: the object asked for does not exist.
package com.palmergames.bukkit.towny.exceptions;

public class NotRegisteredException extends TownyException {
    public NotRegisteredException(String message) { super(message); }
}
