# portal: town door -> field
function touchScript
    main.toEffect 0
    main.loadMap "/field.map"
    map.setFocusPlayerSite 1 10
    main.toEffect 1
    map.setState 3
