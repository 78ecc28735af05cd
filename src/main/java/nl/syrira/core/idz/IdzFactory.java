package nl.syrira.core.idz;

/**
 * Genereert een Inhoudsdeel identificatie,
 */
public interface IdzFactory {

	/**
	 * Creert een idz op basis van de gegeven tekst
	 * 
	 * @return idz
	 */
	String of(String text);
	
	/**
	 * Derives a new idz from an existing idz plus content.
	 */
	String of(String idz, String content);
}
