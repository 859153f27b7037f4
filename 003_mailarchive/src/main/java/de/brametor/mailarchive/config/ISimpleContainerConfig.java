package de.brametor.mailarchive.config;

/**
 * Configuration for a simple container. <br>
 * <br>
 * Example:
 * <pre>
 *	<code>
 *	&lt;archive readonly="false" scid="false" identifier="Example"&gt;
 *
 *	&lt;boxGenerator&gt;
 *		&lt;generator type="fixed" size="200000000" /&gt;
 *	&lt;/boxGenerator&gt;
 *
 *	&lt;index version="LUCENE_35"&gt;
 *	&lt;directory&gt;archive/LuceneIndex&lt;/directory&gt;
 *	&lt;/index&gt;
 *
 *	&lt;mailDomain&gt;
 *		&lt;sender wildcardDelimiter="." useRegex="true"&gt;example&lt;/sender&gt;
 *	&lt;/mailDomain&gt;
 *
 *	&lt;/archive&gt;
 *	</code>
 * </pre>
 *
 */
public interface ISimpleContainerConfig extends IContainerConfig {

	/**
	 * Same signature as IContainerConfig.getIndex(). For a Lucene index the result must be a
	 * LuceneIndexConfig, because LuceneIndex.configure rejects any other type.
	 */
	@Override
	public IIndexConfig getIndex();

	/**
	 * Returns the generator config for boxes.
	 *
	 * @return Returns the generator config for boxes.
	 */
	public BoxGeneratorConfig getBoxGenerator();
}
