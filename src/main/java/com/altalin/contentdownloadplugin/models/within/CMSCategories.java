/*
 * Jackson fills sparseCategories through the private categories setter, keyed by each category's
 * id, and writes it back through getCategories; display keeps the id list as given. setValues lets
 * a held instance take over a newly read one, and OnCategoriesListener hands a result to its
 * caller.
 */
package com.altalin.contentdownloadplugin.models.within;

import androidx.collection.SparseArrayCompat;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.CMSCategory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The categories by id, and the order of the ids to display. JSON:
 * {"categories": [category, ...], "display": [id, ...]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CMSCategories {

    @JsonProperty
    public List<Integer> display = new ArrayList<>();

    private SparseArrayCompat<CMSCategory> sparseCategories = new SparseArrayCompat<>();

    public CMSCategories() {
    }

    public static CMSCategories deserialize(String json, ObjectMapper mapper) throws IOException {
        return mapper.readValue(json, CMSCategories.class);
    }

    /**
     * Takes over the other's categories and display order; null keeps the current ones.
     */
    public void setValues(CMSCategories other) {
        if (other == null) {
            return;
        }
        // The map is cloned, so later puts into the other's map do not reach this one.
        sparseCategories = other.sparseCategories.clone();
        display = new ArrayList<>(other.display);
    }

    public SparseArrayCompat<CMSCategory> getSparseCategories() {
        return sparseCategories;
    }

    @JsonGetter("categories")
    public List<CMSCategory> getCategories() {
        List<CMSCategory> categories = new ArrayList<>();
        // Listed in ascending id order, as SparseArrayCompat keeps its keys sorted, not in display
        // order.
        for (int i = 0; i < sparseCategories.size(); i++) {
            categories.add(sparseCategories.valueAt(i));
        }
        return categories;
    }

    @JsonSetter("categories")
    private void setCategories(List<CMSCategory> categories) {
        sparseCategories = new SparseArrayCompat<>();
        for (CMSCategory category : categories) {
            // With a duplicate id, the later category in the array replaces the earlier one.
            sparseCategories.put(category.id, category);
        }
    }

    public interface OnCategoriesListener {
        void onCategories(CMSCategories categories);
    }
}
