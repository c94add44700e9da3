# Run as the doctor who emptied stash box in5 (Stashes.finish), at their position.
tag @s add found_in5
say found what stash in5 held.
