/*
 * Holds the outcome of a fragment or salt removal: the resulting molecule, an integer ratio, and a
 * map from removed fragment SMILES to how often each was removed. Each field is set once by a
 * constructor and read through a getter. equals, hashCode and toString are all built from the same
 * three fields, so two results with equal molecule, ratio and map compare equal and hash alike.
 */
package org.bitbucket.taltato.indigoutils;

import com.ggasoftware.indigo.IndigoObject;

import java.beans.ConstructorProperties;
import java.util.Map;

public class FragmentRemovalResult {

    /**
     * The molecule.
     */
    private final IndigoObject mol;
    
    /**
     * A ratio, e.g. the number of components left in the molecule.
     */
    private final int ratio;
    
    /**
     * Map with removed fragments. Maps SMILES to number of 
     * times removed.
     */
    private final Map<String, Integer> removedFragments;
    
    /**
     * Creates a result of a fragment removal with a ratio of 1.
     * 
     * @param mol the molecule.
     * @param removedFragments map of removed fragment SMILES to number of times removed.
     */
    public FragmentRemovalResult(IndigoObject mol, Map<String, Integer> removedFragments) {
        this.mol = mol;
        this.removedFragments = removedFragments;
        // A result built without a ratio gets 1. SubstructureRemover.removeFragment always uses
        // this constructor, so its results always report ratio 1.
        ratio = 1;
        
    }

    /**
     * Names the constructor parameters after the getter properties, so java.beans tooling can
     * rebuild an instance from its properties.
     */
    @ConstructorProperties({"mol", "ratio", "removedFragments"})
    public FragmentRemovalResult(IndigoObject mol, int ratio, Map<String, Integer> removedFragments) {
        this.mol = mol;
        this.ratio = ratio;
        this.removedFragments = removedFragments;
    }

    public IndigoObject getMol() {
        return mol;
    }

    public int getRatio() {
        return ratio;
    }

    public Map<String, Integer> getRemovedFragments() {
        return removedFragments;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof FragmentRemovalResult)) {
            return false;
        }
        FragmentRemovalResult other = (FragmentRemovalResult) o;
        // Asking the other object whether it accepts this one keeps equality symmetric if a
        // subclass overrides canEqual to narrow it.
        if (!other.canEqual(this)) {
            return false;
        }
        Object thisMol = getMol();
        Object otherMol = other.getMol();
        // Two null molecules match, but a null and a non-null do not. The removed-fragment map
        // below is compared by the same null rule.
        if (thisMol == null ? otherMol != null : !thisMol.equals(otherMol)) {
            return false;
        }
        if (getRatio() != other.getRatio()) {
            return false;
        }
        Object thisRemovedFragments = getRemovedFragments();
        Object otherRemovedFragments = other.getRemovedFragments();
        if (thisRemovedFragments == null ? otherRemovedFragments != null
                : !thisRemovedFragments.equals(otherRemovedFragments)) {
            return false;
        }
        return true;
    }

    public boolean canEqual(Object other) {
        return other instanceof FragmentRemovalResult;
    }

    @Override
    public int hashCode() {
        // Fields are folded in the order equals checks them, with multiplier 31 and 0 for null.
        // For a null molecule, ratio 1 and a null map: 1*31+0=31, 31*31+1=962, 962*31+0=29822.
        final int PRIME = 31;
        int result = 1;
        Object molValue = getMol();
        result = result * PRIME + (molValue == null ? 0 : molValue.hashCode());
        result = result * PRIME + getRatio();
        Object removedFragmentsValue = getRemovedFragments();
        result = result * PRIME + (removedFragmentsValue == null ? 0 : removedFragmentsValue.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "FragmentRemovalResult(mol=" + getMol() + ", ratio=" + getRatio() + ", removedFragments="
                + getRemovedFragments() + ")";
    }
}
