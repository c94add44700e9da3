# Run as the doctor who emptied stash box in1 (Stashes.finish), at their position.
tag @s add found_in1
say found what stash in1 held.
