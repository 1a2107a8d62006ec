package core.base.widget.decoration.section;

/**
 * Gives the section (group) name of an adapter position; null means no header.
 */
public interface SectionNameProvider {
    String getSectionName(int position);
}
