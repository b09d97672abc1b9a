/*
 * Declares no fields of its own, so only its serial version identifies the stored form.
 */
package com.webperfcenter.trainer.model;

import java.io.Serializable;

/**
 * Results of a load test in the format older versions stored; selections offer them for such
 * repositories (none are made any more).
 */
public class ProfileTest implements Serializable
{
	private static final long serialVersionUID = 1L;
}
