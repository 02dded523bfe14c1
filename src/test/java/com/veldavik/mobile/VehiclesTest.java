/*
 * Walks a signed-up parker through the vehicle screens: the list, the add form, the detail page
 * and the update form. It checks how a saved vehicle is labeled in the list and on its detail page
 * and which inputs the add and update forms refuse. openVehicles reaches the list from the menu,
 * and every move waits for the next screen before acting on it.
 */
package com.veldavik.mobile;

import android.widget.Spinner;

import com.veldavik.mobile.activity.VehicleAddActivity;
import com.veldavik.mobile.activity.VehicleDetailActivity;
import com.veldavik.mobile.activity.VehicleListActivity;
import com.veldavik.mobile.activity.VehicleUpdateActivity;

import org.junit.Test;

import host.Host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The vehicle list, adding a vehicle, renaming and deleting it. */
public class VehiclesTest extends AppTest {

    private void openVehicles() {
        menu("Vehicles");
        await(VehicleListActivity.class);
        settle();
    }

    /** A new vehicle is listed with its plate upper-cased and the default state, renamed, then deleted. */
    @Test
    public void vehicleIsAddedRenamedAndDeleted() {
        signUp();
        openVehicles();
        tap("Add a vehicle");
        await(VehicleAddActivity.class);
        settle();
        type(R.id.lpnBox, "abc123");
        select(Host.top().findViewById(R.id.typeSpinner), "Car");
        type(R.id.vehicleFriendlyName, "Family car");
        tap("Save vehicle");
        await(VehicleListActivity.class);
        settle();
        // The list label is the plate, the state in brackets, then the friendly name after a dash.
        tapItem("ABC123 (IL) - Family car");
        await(VehicleDetailActivity.class);
        tap("Update vehicle");
        await(VehicleUpdateActivity.class);
        settle();
        type(R.id.vehicleFriendlyNameBox, "Work car");
        tap("Update vehicle");
        // Saving an update asks for confirmation first.
        tapInDialog("Yes");
        await(VehicleDetailActivity.class);
        settle();
        assertTrue(screen(), screen().contains("ABC123 (IL) - Work car"));
        tap("Delete vehicle");
        tapInDialog("Yes");
        settle();
        // The list is opened again from the menu so it is read after the deletion.
        openVehicles();
        assertFalse(screen(), screen().contains("ABC123"));
    }

    /** A plate is required, and so is a vehicle type when the operator asks for one. */
    @Test
    public void plateAndTypeAreRequired() {
        signUp();
        openVehicles();
        tap("Add a vehicle");
        await(VehicleAddActivity.class);
        settle();
        // With nothing entered the plate is checked first, before the type.
        tap("Save vehicle");
        assertTrue(dialogText(), dialogText().contains("Please enter a valid license plate."));
        tapInDialog("OK");
        type(R.id.lpnBox, "XYZ789");
        tap("Save vehicle");
        assertTrue(dialogText(), dialogText().contains("Please select a vehicle type."));
        tapInDialog("OK");
        select(Host.top().findViewById(R.id.typeSpinner), "Truck");
        tap("Save vehicle");
        await(VehicleListActivity.class);
        settle();
        // No friendly name was given, so the label ends at the state with no dash.
        tapItem("XYZ789 (IL)");
        await(VehicleDetailActivity.class);
        tap("Update vehicle");
        await(VehicleUpdateActivity.class);
        settle();
        Spinner types = Host.top().findViewById(R.id.typeSpinner);
        // select was given "Truck", yet the spinner entry that holds the saved type reads "Truck
        // or van".
        assertTrue(String.valueOf(types.getSelectedItem()), "Truck or van".equals(types.getSelectedItem()));
        // Setting the spinner back to its placeholder counts as no type, and the update form
        // refuses it just as the add form did.
        select(types, "Select a vehicle type");
        tap("Update vehicle");
        assertTrue(dialogText(), dialogText().contains("Please select a vehicle type."));
    }
}
