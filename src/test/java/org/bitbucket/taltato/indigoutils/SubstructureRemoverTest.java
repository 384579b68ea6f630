/*
 * Checks two ways of removing from copies of the input. One deletes every atom a query matches.
 * The other deletes only those connected components the query matches entirely and counts the
 * removed ones by SMILES.
 */
package org.bitbucket.taltato.indigoutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ggasoftware.indigo.Indigo;
import com.ggasoftware.indigo.IndigoObject;

import java.util.Map;

import org.junit.Test;

public class SubstructureRemoverTest {

    private final Indigo indigo = new Indigo();

    private final SubstructureRemover remover = new SubstructureRemover(indigo);

    @Test
    public void removesEveryMatchedAtom() {
        IndigoObject mol = indigo.loadMolecule("ClCCCl");
        assertEquals("CC", remover.removeSubstructure(mol, indigo.loadQueryMolecule("Cl")).canonicalSmiles());
        // The input is unchanged, so the removal worked on a copy.
        assertEquals("ClCCCl", mol.canonicalSmiles());
    }

    @Test
    public void removesOnlyWholeMatchingComponents() {
        IndigoObject mol = indigo.loadMolecule("Cl.Cl.CCCl.O");
        IndigoObject fragment = indigo.loadQueryMolecule("Cl");

        FragmentRemovalResult result = remover.removeFragment(mol, fragment);
        // Both lone chlorines go, but the chlorine bonded inside CCCl stays because it is only
        // part of a component.
        assertEquals("O.CCCl", result.getMol().canonicalSmiles());
        assertEquals(Map.of("Cl", 2), result.getRemovedFragments());
        assertEquals("O.CCCl", remover.removeFragmentSimple(mol, fragment).canonicalSmiles());

        IndigoObject partlyMatched = indigo.loadMolecule("CCCl");
        FragmentRemovalResult unchanged = remover.removeFragment(partlyMatched, fragment);
        // When nothing is removed, the same object comes back rather than a copy.
        assertSame(partlyMatched, unchanged.getMol());
        assertTrue(unchanged.getRemovedFragments().isEmpty());
    }
}
