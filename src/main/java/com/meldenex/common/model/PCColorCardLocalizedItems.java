/*
 * Holds one language's name, description, subcategory and custom info for a foil.
 */
package com.meldenex.common.model;

public class PCColorCardLocalizedItems {
	public long m_id;
	public long m_foilId;
	public String m_name;
	public String m_description;
	public String m_seriesSubcategory;
	public long m_swatchServerId;
	public String m_lang;
	public String customInfo;
}
