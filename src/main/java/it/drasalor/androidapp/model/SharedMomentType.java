package it.drasalor.androidapp.model;

/**
 * Kinds of timeline objects; Drasalor reports DRASALOR from getType.
 */
public enum SharedMomentType {
	ALL,
	MESSAGE,
	INVITATION,
	DRASALOR
}
