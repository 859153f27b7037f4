package de.brametor.mailarchive.archive.journal;

import de.brametor.mailarchive.maildocument.ArchivedMailDocument;

/**
 * An Entry for a successfully archived document.
 */
public class SuccessfullyArchivedEntry extends DocumentJournalEntry
{

	private final ArchivedMailDocument archivedMailDocument;

	public SuccessfullyArchivedEntry(final ArchivedMailDocument archivedMailDocument)
	{
		// archivedMailDocument is dereferenced here before the field is set, so a null argument
		// throws NullPointerException.
		super(JournalEntryState.SUCCESS, archivedMailDocument.getDocument());

		this.archivedMailDocument = archivedMailDocument;
	}

	@Override
	public String getMessage()
	{
		final StringBuilder rueckgabe = new StringBuilder(256);

		// The tag is padded to 11 characters, like START, so journal messages line up.
		rueckgabe.append("ARCHIVED   ").append('"').append(getFullDocumentId()).append('"').append(": archived");

		return rueckgabe.toString();
	}

	/**
	 * Returns the fulldocumentid the document is archived with.
	 *
	 * @return a {@link String} representing the full document id.
	 */
	public String getFullDocumentId()
	{
		return archivedMailDocument.getFullDocumentId();
	}

}
