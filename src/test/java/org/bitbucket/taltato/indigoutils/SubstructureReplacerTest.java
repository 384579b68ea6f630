/*
 * Checks replacing a query match with a replacement molecule, which yields one product per way of
 * attaching the replacement. It also checks replaceAll, which keeps replacing until no match is
 * left, within a depth limit.
 */
package org.bitbucket.taltato.indigoutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ggasoftware.indigo.Indigo;
import com.ggasoftware.indigo.IndigoObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bitbucket.taltato.indigoutils.exception.ReplaceAllDepthExceedException;
import org.junit.Test;

public class SubstructureReplacerTest {

    private final Indigo indigo = new Indigo();

    private final SubstructureReplacer replacer = new SubstructureReplacer(indigo);

    /**
     * Converts the products to canonical SMILES so that the lists compare by structure and order.
     */
    private static List<String> smiles(List<IndigoObject> molecules) {
        List<String> result = new ArrayList<>();
        for (IndigoObject mol : molecules) {
            result.add(mol.canonicalSmiles());
        }
        return result;
    }

    @Test
    public void replacesEachMatchInBothOrientations() {
        IndigoObject mol = indigo.loadMolecule("CCOCC");
        IndigoObject replacement = indigo.loadMolecule("NC");
        // Either end of NC can take the oxygen's place: attaching through C gives CCC(N)CC, and
        // attaching through N gives CN(CC)CC.
        assertEquals(Arrays.asList("CCC(N)CC", "CN(CC)CC"),
                smiles(replacer.replaceSubstructure(mol, indigo.loadQueryMolecule("O"), replacement)));
        // No match yields an empty list, not the input.
        assertEquals(Arrays.asList(),
                smiles(replacer.replaceSubstructure(mol, indigo.loadQueryMolecule("S"), replacement)));
        assertEquals(Arrays.asList("CCNCC"), smiles(replacer.replaceSubstructure(
                indigo.loadMolecule("CCC(=O)OCC"), indigo.loadQueryMolecule("C(=O)O"), indigo.loadMolecule("N"))));
    }

    @Test
    public void replacesAllUntilPatternIsGone() {
        IndigoObject mol = indigo.loadMolecule("ClCC(Cl)CCl");
        IndigoObject pattern = indigo.loadQueryMolecule("Cl");
        IndigoObject replacement = indigo.loadMolecule("Br");
        assertEquals(Arrays.asList("BrC(CBr)CBr"), smiles(replacer.replaceAll(mol, pattern, replacement)));
        assertEquals(Arrays.asList("BrC(CBr)CBr"), smiles(replacer.replaceAll(mol, pattern, replacement, 3)));
        // The three chlorines are all replaced with a depth of 3, while a depth of 2 throws.
        assertThrows(ReplaceAllDepthExceedException.class, () -> replacer.replaceAll(mol, pattern, replacement, 2));
    }
}
