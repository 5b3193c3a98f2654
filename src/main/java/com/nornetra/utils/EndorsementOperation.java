package com.nornetra.utils;

/**
 * Kinds of endorsement (endoso) of a document: en propiedad, en procuración, en garantía.
 */
public enum EndorsementOperation {
	/** Endoso en propiedad. */
	PROPERTY,
	/** Endoso en procuración. */
	PROCURATION,
	/** Endoso en garantía. */
	GUARANTEE
}
