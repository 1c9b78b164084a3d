package com.rentetor.libs.integration;

/**
 * R class placeholder.
 */
@SuppressWarnings({"ALL", "NonFinalUtilityClass"})
public final class R
{

	private R( ) { }
}
